/*
 * The browser side of the framework: the ls object that the templates and the Java code call.
 * ls.exec submits the page form to run an action; ls.ajax posts the form with the Ajax header and
 * hands the parsed JSON answer to its callback. Both send _method and _args; after every Ajax
 * answer the form's _seq becomes newSequence.
 */
var ls = {
	args: null,
	busy: false,

	form: function () {
		return document.forms[0];
	},

	field: function (name) {
		var form = ls.form(), input = form.elements[name];
		if (!input) {
			input = document.createElement('input');
			input.type = 'hidden';
			input.name = name;
			form.appendChild(input);
		}
		return input;
	},

	/* Joins the arguments with $$_%_$$; null is sent as the null marker, an object as LSJson. */
	joinArgs: function (args) {
		var out = [];
		for (var i = 0; i < args.length; i++) {
			var a = args[i];
			if (a === null || a === undefined) {
				out.push('ls_ajax_arguments_is_NULLSTRING');
			} else if (typeof a === 'object') {
				out.push(JSON.stringify(a['class'] ? a : {'class': 'java.util.HashMap', values: a}));
			} else {
				out.push(String(a));
			}
		}
		return out.join('$$_%_$$');
	},

	setAction: function (method, args) {
		ls.field('_method').value = method;
		ls.field('_args').value = ls.joinArgs(args);
	},

	exec: function (method) {
		ls.setAction(method, Array.prototype.slice.call(arguments, 1));
		ls.form().submit();
	},

	ajax: function (method, callback) {
		if (ls.busy) {
			return;
		}
		var form = ls.form();
		ls.setAction(method, Array.prototype.slice.call(arguments, 2));
		var body = new URLSearchParams(new FormData(form)).toString();
		ls.field('_method').value = '';
		if (callback && callback.parameters) {
			body += '&' + callback.parameters;
		}
		var xhr = new XMLHttpRequest();
		xhr.open('POST', form.action, !(callback && String(callback.asynchronous) === 'false'));
		xhr.setRequestHeader('Content-Type', 'application/x-www-form-urlencoded; charset=UTF-8');
		xhr.setRequestHeader('X-Requested-With', 'XMLHttpRequest');
		xhr.onreadystatechange = function () {
			if (xhr.readyState !== 4) {
				return;
			}
			ls.busy = false;
			var response;
			try {
				response = xhr.responseText ? JSON.parse(xhr.responseText) : {};
			} catch (e) {
				response = {__exception: xhr.status + ' ' + xhr.responseText};
			}
			if (response.newSequence) {
				ls.field('_seq').value = response.newSequence;
			}
			if (response.__exception || response.__sequenceerror) {
				alert(response.__exception || response.__sequenceerror);
				return;
			}
			var done = typeof callback === 'function' ? callback : callback && callback.onComplete;
			if (done) {
				done.call(callback, response);
			}
		};
		ls.busy = true;
		xhr.send(body);
	}
};

/*
 * The parent page's side of DefaultDialog, which runs in the iframe with the id "defaultDialog"
 * and calls parent.defaultDialog and parent.msg.
 */
var defaultDialog = {
	setTitle: function (title) {
		document.getElementById('defaultDialog').title = title;
	},
	hide: function () {
		document.getElementById('defaultDialog').style.display = 'none';
	}
};

var msg = {
	info: function (text, options) {
		alert(text);
		if (options && options.confirmTrue) {
			options.confirmTrue();
		}
	},
	error: function (text) {
		alert(text);
	},
	confrim: function (text, options) {
		if (confirm(text) && options && options.confirmTrue) {
			options.confirmTrue();
		}
	}
};

/* The helpers that WebTreeModel's script calls: $(id) answers the element with that id, and
 * Element.Methods.update sets an element's content. */
function $(id) {
	var element = document.getElementById(id);
	if (element && element.classList.contains('lsTreeView')) {
		lsTreeView(element);
	}
	return element;
}

Element.Methods = {
	update: function (element, html) {
		element.innerHTML = html;
	}
};

/*
 * The lsTreeView widget on a div drawn by WebTreeModel.getHTML, set up when $ first answers the
 * div or when the page has loaded. Each branch's toggle gets a sign before its label (+ closed,
 * - open); a click on the sign opens or closes the branch's list and calls options.onExpand or
 * options.onCollapse with the branch's li (the div for the root). WebTreeModel.getScript replaces
 * the two options and runs the widget's own as the onComplete of its Ajax call.
 */
function lsTreeView(div) {
	if (div._lsUIWidget) {
		return;
	}
	div._lsUIWidget = {options: {onExpand: function () {}, onCollapse: function () {}}};
	Array.prototype.forEach.call(div.querySelectorAll('.lsTreeViewToggleOpen, .lsTreeViewToggleClose'), function (toggle) {
		var sign = document.createElement('span'), list = toggle.nextElementSibling;
		var show = function (open) {
			toggle.className = open ? 'lsTreeViewToggleOpen' : 'lsTreeViewToggleClose';
			sign.textContent = open ? '-' : '+';
			if (list) {
				list.style.display = open ? '' : 'none';
			}
		};
		sign.onclick = function () {
			var open = toggle.className !== 'lsTreeViewToggleOpen', options = div._lsUIWidget.options;
			show(open);
			if (open) {
				options.onExpand(toggle.parentNode);
			} else {
				options.onCollapse(toggle.parentNode);
			}
		};
		toggle.insertBefore(sign, toggle.firstChild);
		show(toggle.className === 'lsTreeViewToggleOpen');
	});
}

document.addEventListener('DOMContentLoaded', function () {
	Array.prototype.forEach.call(document.querySelectorAll('div.lsTreeView'), lsTreeView);
});
