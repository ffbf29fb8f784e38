/*
 * Builds SQL text for SELECT, INSERT, UPDATE and DELETE from chained calls on dummy entity
 * objects, whose filled-in field values are looked up by identity to find their columns. Each call
 * such as select or update creates a Query and ties it to this context. All dummy, field and alias
 * maps are kept on the root query, so nested selects, joins and unions resolve names against the
 * same maps. Conditions, Comparers, Expressions and Joins are Tokens in doubly linked chains that
 * write their text in order. Values that are not registered fields become placeholders in the
 * shared Params. _prepare renders and caches the text, optionally leaving out conditions whose
 * parameters are null, and remote tables are copied into temporary snapshot tables before the main
 * select runs.
 */
package jp.mitenia.sql;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;

import jp.mitenia.data.Column;
import jp.mitenia.data.EntityList;
import jp.mitenia.data.ITableDef;
import jp.mitenia.data.ITableDef.MetaData;
import jp.mitenia.data.Params;
import jp.mitenia.data.Row;
import jp.mitenia.data.Table;
import jp.mitenia.data.exception.DataException;
import jp.mitenia.soja.LSJson;
import jp.mitenia.soja.LSJsonConnection;
import jp.mitenia.sql.SQLAdaptor.SQLServerType;
import jp.mitenia.sql.exception.LSSQLException;
import jp.mitenia.web.WebSQLTable;

/**
 * データベースのSQL文を生成するためのクラスです。<br>
 * SQL文の記述方法は自動補完を支援するメソッドを呼び出すことで継続的に行います。<br>
 *
 */
public class SQL<T extends Serializable> implements Serializable {

	/**
	 * カラムもしくはプレースホルダーに対する比較条件を記述するためのクラスです。
	 */
	public static class Comparer<Q, T> extends Token {

		/**
		 * Operator text with its surrounding spaces, such as " = " or " BETWEEN ". Each comparison
		 * method sets it and returns a new Condition linked after this Comparer, so a fluent chain
		 * alternates Condition, Comparer, Condition.
		 */
		String			comparer	= null;

		/**
		 * Right-hand operands. The list is empty for IS NULL and IS NOT NULL, has two entries for
		 * BETWEEN and any number for IN. Each operand is later turned into a column reference, a
		 * placeholder or literal text by getColumnOrParameterName.
		 */
		Serializable[]	values		= null;

		/**
		 * Decides how _toString shapes the operand text. Only BETWEEN, IN and the three LIKE
		 * variants change the output; every other operator keeps DEFAULT.
		 */
		Type			type		= Type.DEFAULT;

		public Comparer(Query query, Token previous) {
			super(query, previous);
		}

		/*
		 * 直前のトークンが Condition の場合はその型を返します。<br> それ以外の場合は String を返します。
		 */
		@Override
		Class getType() {
			// The type comes from the Condition before this Comparer, which reports the class of
			// its left operand. A placeholder generated for the right-hand value is therefore
			// typed like the compared field; an Integer dummy field gives the parameter column the
			// Integer type.
			if (getPrevious() != null && getPrevious() instanceof Condition) {
				return ((Condition) getPrevious()).getType();
			} else {
				return String.class;
			}
		}

		/**
		 * Unlike the other operators, is goes through setValue, so an array argument is spread
		 * into several operands instead of being wrapped.
		 */
		public Condition<Q> is(Serializable value) {
			comparer = " = ";
			setValue(value);
			return new Condition(getQuery(), this);
		}

		private void setValue(Serializable value) {
			// An array is cast and kept as the operand list itself. Null or a scalar becomes a
			// single operand, so is(null) keeps one null operand that later renders as "null" or
			// drops the condition.
			if (value != null && value.getClass().isArray()) {
				values = (Serializable[]) value;
			} else {
				values = new Serializable[] { value };
			}
		}

		public Condition<Q> isNot(Serializable value) {
			comparer = " <> ";
			values = new Serializable[] { value };
			return new Condition(getQuery(), this);
		}

		public Condition<Q> bigger(Serializable value) {
			comparer = " > ";
			values = new Serializable[] { value };
			return new Condition(getQuery(), this);
		}

		public Condition<Q> biggerEqual(Serializable value) {
			comparer = " >= ";
			values = new Serializable[] { value };
			return new Condition(getQuery(), this);
		}

		public Condition<Q> smaller(Serializable value) {
			comparer = " < ";
			values = new Serializable[] { value };
			return new Condition(getQuery(), this);
		}

		public Condition<Q> smallerEqual(Serializable value) {
			comparer = " <= ";
			values = new Serializable[] { value };
			return new Condition(getQuery(), this);
		}

		/**
		 * With no operands, the default branch of _toString writes only the operator, giving " IS
		 * NULL" after the column.
		 */
		public Condition<Q> isNull() {
			comparer = " IS NULL";
			values = new Serializable[] {};
			return new Condition(getQuery(), this);
		}

		public Condition<Q> isNotNull() {
			comparer = " IS NOT NULL";
			values = new Serializable[] {};
			return new Condition(getQuery(), this);
		}

		public Condition<Q> like(Serializable value) {
			comparer = " LIKE ";
			values = new Serializable[] { value };
			return new Condition(getQuery(), this);
		}

		/**
		 * 前方一致のLIKE句を作成します。
		 *
		 * @param value
		 */
		public Condition<Q> startsWith(Serializable value) {
			// The wildcard is added in SQL by concatenating '%' onto the operand with ||, so the
			// bound parameter value carries no wildcard of its own.
			type = Type.START_WITH;
			comparer = " LIKE ";
			values = new Serializable[] { value };
			return new Condition(getQuery(), this);
		}

		/**
		 * 後方一致のLIKE句を作成します。
		 *
		 * @param value
		 */
		public Condition<Q> endsWith(Serializable value) {
			type = Type.END_WITH;
			comparer = " LIKE ";
			values = new Serializable[] { value };
			return new Condition(getQuery(), this);
		}

		/**
		 * 部分一致のLIKE句を作成します。
		 *
		 * @param value
		 */
		public Condition<Q> contains(Serializable value) {
			type = Type.CONTAINS;
			comparer = " LIKE ";
			values = new Serializable[] { value };
			return new Condition(getQuery(), this);
		}

		public Condition<Q> between(Serializable value1, Serializable value2) {
			type = Type.BETWEEN;
			comparer = " BETWEEN ";
			values = new Serializable[] { value1, value2 };
			return new Condition(getQuery(), this);
		}

		/**
		 * The varargs array is kept as the operand list without copying.
		 */
		public Condition<Q> in(Serializable... values) {
			type = Type.IN;
			comparer = " IN ";
			this.values = values;
			return new Condition(getQuery(), this);
		}

		@Override
		public String toString() {
			// Rendering swallows NullParameterNotifycation and writes nothing, so a comparison
			// whose operands are all null and omitted disappears from the statement text.
			try {
				return _toString();
			} catch (NullParameterNotifycation e) {
				return "";
			}
		}

		String _toString() throws NullParameterNotifycation {
			// Expects the previous token to be a Condition. Its non-null flag decides whether a
			// null or unset parameter throws NullParameterNotifycation instead of rendering as a
			// placeholder or "null".
			Condition prevToken = (Condition) getPrevious();

			boolean isNonNullsEvaluation = prevToken.isEvaluateNonNulls();

			/*
			 * 条件が negative の場合、[NOT(]は先行するAND・OR又は[NOT(]にまとめてあるものとし、条件の末尾にある[)]の出力のみを行う。
			 */
			String end = (prevToken.isNegative() && prevToken.nestedCondition == null ? ")"
					: "");

			switch (type) {
				case BETWEEN:
					String from = null;
					String to   = null;
					try {
						// Each bound is resolved on its own and a null one is tolerated. BETWEEN
						// thus becomes one-sided: with the upper bound null the text is " >=
						// :from", with the lower bound null " <= :to", and with both null the
						// whole comparison is reported as null.
						from = getQuery().getColumnOrParameterName(this, values[0], isNonNullsEvaluation);
					} catch (NullParameterNotifycation n) {
					}
					try {
						to = getQuery().getColumnOrParameterName(this, values[1], isNonNullsEvaluation);
					} catch (NullParameterNotifycation n) {
					}
					if (from != null && to != null) {
						return comparer + from + " AND " + to + end;
					} else if (from != null) {
						return " >= " + from + end;
					} else if (to != null) {
						return " <= " + to + end;
					} else {
						throw new NullParameterNotifycation();
					}
				case IN:
					StringBuilder s = new StringBuilder();
					s.append(comparer);
					s.append("(");
					// Only operands that resolve are counted, and the comma is prefixed only after
					// the first counted one. in(1, null, 3) under non-null evaluation therefore
					// writes two placeholders separated by one comma, and if none resolves the
					// comparison is dropped.
					int count = 0;
					for (Serializable v : values) {
						String c = count > 0 ? "," : "";
						try {
							c = c + getQuery().getColumnOrParameterName(this, v, isNonNullsEvaluation);
							s.append(c);
							count++;
						} catch (NullParameterNotifycation e) {
						}
					}
					if (count == 0) {
						throw new NullParameterNotifycation();
					}
					s.append(")");
					return s.toString() + end;
				case START_WITH:
					// For a parameter :name this writes " LIKE :name || '%' "; END_WITH and
					// CONTAINS put '%' before the operand, or on both sides.
					return comparer + simpleValue(values[0], isNonNullsEvaluation) + " || '%' " + end;
				case END_WITH:
					return comparer + "'%' || " + simpleValue(values[0], isNonNullsEvaluation) + end;
				case CONTAINS:
					return comparer + "'%' || " + simpleValue(values[0], isNonNullsEvaluation) + " || '%' " + end;
				default:
					// Without operands, as for IS NULL, only the operator is written. Otherwise
					// only the first operand is used, so an array passed to is writes just its
					// first element here.
					if (values == null || values.length <= 0) {
						return comparer + end;
					} else {
						return comparer + simpleValue(values[0], isNonNullsEvaluation) + end;
					}
			}
		}

		private String simpleValue(Serializable value, boolean isNonNullsEvaluation) throws NullParameterNotifycation {
			// Resolves the first operand of the list; an empty operand list yields an empty string
			// rather than an error.
			if (values.length == 0)
				return "";
			return getQuery().getColumnOrParameterName(this, values[0], isNonNullsEvaluation);
		}

		/**
		 * _toString branches on BETWEEN, IN, START_WITH, END_WITH and CONTAINS; every other value
		 * takes the default single-operand rendering.
		 */
		static enum Type {
			DEFAULT, BETWEEN, BIGGER, BIGGER_EQUAL, IN, IS, IS_NULL, IS_NOT_NULL, LIKE, SMALLER, SMALLER_EQUAL, START_WITH, END_WITH, CONTAINS
		}
	}

	/**
	 * DELETE statement for the dummy entity given at construction. Only a WHERE chain can be
	 * added. Every where variant resets the prepared flag, so the next getSQL renders the text
	 * again.
	 */
	public static class Delete extends UpdateQueryBase {

		private Condition	where;

		Delete(Serializable entity) {
			super(entity);
		}

		/**
		 * Installs a named placeholder condition that is registered in the query's
		 * dynamic-condition map. It writes nothing until setDynamicCondtion supplies a nested
		 * chain for that key.
		 */
		public Condition<Delete> whereDynamicCondition(String key) {
			setPrepared(false);
			where = new DynamicCondition(this, null, key);
			return new Condition(this, where);
		}

		/**
		 * Wraps the given chain as the head condition and turns on non-null evaluation down
		 * through its nested conditions, so comparisons on null parameters are left out. The
		 * returned Condition continues the chain after the wrapper.
		 */
		public Condition<Delete> whereEvaluateNonNulls(Condition nestedCondition) {
			setPrepared(false);
			where = new Condition(this, null, nestedCondition);
			where.setEvaluateNonNulls(true);
			return new Condition(this, where);
		}

		/**
		 * Starts the chain with a comparison on object whose condition is dropped from the text
		 * when its parameter is null or unset.
		 */
		public Comparer<Delete, ?> whereEvaluateNonNulls(Serializable object) {
			setPrepared(false);
			where = new Condition(this, null);
			where.setEvaluateNonNulls(true);
			return where.$if(object);
		}

		public Condition<Delete> where(Condition nestedCondition) {
			setPrepared(false);
			where = new Condition(this, null, nestedCondition);
			return new Condition(this, where);
		}

		public Comparer<Delete, ?> where(Serializable object) {
			setPrepared(false);
			where = new Condition(this, null);
			return where.$if(object);
		}

		@Override
		public String createSQL() {

			// Writes DELETE FROM with the entity's DB table name, indented by the query level. The
			// WHERE chain follows on its own line when one was set.
			StringBuilder builder = new StringBuilder();

			builder.append(indent() + "DELETE FROM ");
			builder.append(getDBTableName(entity));

			if (where != null) {
				builder.append("\n");
				builder.append(indent() + "WHERE\n");
				builder.append(indent() + " ");
				where.writeSQL(builder);
				builder.append("\n");
			}

			return builder.toString();
		}

		/**
		 * Renders and caches the text with conditions on null parameters included.
		 */
		public Delete prepare() {
			_prepare(true);
			return this;
		}

		public Delete prepare(boolean includeNullParamCondition) {
			_prepare(includeNullParamCondition);
			return this;
		}

	}

	/**
	 * Column expression token: source is the left operand or the previous link, and expressionType
	 * with dest says what is applied to it. Operator methods set the type on this link and return
	 * a new Expression whose source is this one. $(a).add(b).multiply(c) therefore writes "a + b *
	 * c" left to right, with no parentheses, so SQL operator precedence applies. Each link after
	 * the first omits its source, and the trailing DEFAULT link writes nothing.
	 */
	public static class Expression extends Token {

		static enum Type {
			DEFAULT, ALIAS, ACCEPT, ASCENDING, DESCENDING, NULLSFIRST, NULLSLAST, JOIN, INTO, AVG, COUNT, MAX, MIN, SUM, ADD, DIVIDE, MULITIPLY, SUBTRACT
		};

		Type			expressionType	= Type.DEFAULT;

		/**
		 * dest is the right operand of arithmetic, the assigned value for ACCEPT, or the target
		 * field or alias name for INTO.
		 */
		Serializable	source, dest;

		/**
		 * checkExpression replaces an Expression argument with the head of its chain bound to this
		 * query, so a nested expression can be written whole.
		 */
		public Expression(Query query, Token previous, Serializable source) {
			super(query, previous);
			this.source = checkExpression(source);
		}

		/**
		 * source、次に dest の型を参照して返します。
		 */
		@Override
		Class getType() {

			// Only a registered field, or a nested Expression through recursion, contributes a
			// class; any other value counts as a parameter here and gives none. source is tried
			// first and then dest. ADD relies on this result to choose between || and +.
			Class result = null;
			if (source != null) {
				if (source instanceof Expression) {
					result = ((Expression) source).getType();
				} else if (getQuery().getRoot().isUsingField(source) || !isParameter(source)) {
					result = source.getClass();
				}
			}

			if (result != null)
				return result;

			if (dest != null) {
				if (dest instanceof Expression) {
					result = ((Expression) dest).getType();
				} else if (getQuery().getRoot().isUsingField(dest) || !isParameter(dest)) {
					result = dest.getClass();
				}
			}

			return result;
		}

		/**
		 * Stores a String dest, which INTO writes verbatim after the source as a column alias.
		 */
		public Expression alias(String alias) {
			expressionType = Type.INTO;
			this.dest = alias;
			return this;
		}

		public Expression into(Serializable dest) {
			expressionType = Type.INTO;
			this.dest = dest;
			return this;
		}

		/**
		 * Used for SET in UPDATE and VALUES in INSERT: it writes "source = dest" and returns this
		 * link instead of a new one, so the held token is already the chain head.
		 */
		public Expression accept(Serializable expression) {
			expressionType = Type.ACCEPT;
			dest = checkExpression(expression);
			return this;
		}

		/**
		 * Marks this link ASC and appends an empty DEFAULT link. Calling nullsFirst or nullsLast
		 * on that link adds " NULLS FIRST" or " NULLS LAST" after " ASC".
		 */
		public Expression ascending() {
			expressionType = Type.ASCENDING;
			dest = null;
			return new Expression(getQuery(), this, null);
		}

		public Expression descending() {
			expressionType = Type.DESCENDING;
			dest = null;
			return new Expression(getQuery(), this, null);
		}

		public Expression nullsFirst() {
			expressionType = Type.NULLSFIRST;
			dest = null;
			return this;
		}

		public Expression nullsLast() {
			expressionType = Type.NULLSLAST;
			dest = null;
			return this;
		}

		/**
		 * Aggregates write "AVG(source)" on this link, and the returned link follows it.
		 * $(null).count() writes COUNT(*) because a null source becomes the star.
		 */
		public Expression avg() {
			expressionType = Type.AVG;
			dest = null;
			return new Expression(getQuery(), this, this);
		}

		public Expression count() {
			expressionType = Type.COUNT;
			dest = null;
			return new Expression(getQuery(), this, this);
		}

		public Expression max() {
			expressionType = Type.MAX;
			dest = null;
			return new Expression(getQuery(), this, this);
		}

		public Expression min() {
			expressionType = Type.MIN;
			dest = null;
			return new Expression(getQuery(), this, this);
		}

		public Expression sum() {
			expressionType = Type.SUM;
			dest = null;
			return new Expression(getQuery(), this, this);
		}

		/**
		 * dest is normalised like source, so an Expression argument is written as its whole chain
		 * in parentheses.
		 */
		public Expression add(Serializable value) {
			expressionType = Type.ADD;
			dest = checkExpression(value);
			return new Expression(getQuery(), this, this);
		}

		public Expression divide(Serializable value) {
			expressionType = Type.DIVIDE;
			dest = checkExpression(value);
			return new Expression(getQuery(), this, this);
		}

		public Expression multiply(Serializable value) {
			expressionType = Type.MULITIPLY;
			dest = checkExpression(value);
			return new Expression(getQuery(), this, this);
		}

		public Expression subtract(Serializable value) {
			expressionType = Type.SUBTRACT;
			dest = checkExpression(value);
			return new Expression(getQuery(), this, this);
		}

		/**
		 * Turns this expression into the head of a nested join. A NestedJoin selecting from source
		 * is created, this link's query is switched to it, and the returned Join is linked after
		 * this link.
		 */
		public Join innerJoin(Serializable table) {
			return addJoin("INNER", table);
		}

		public Join leftOuterJoin(Serializable table) {
			return addJoin("LEFT OUTER", table);
		}

		public Join rightOuterJoin(Serializable table) {
			return addJoin("RIGHT OUTER", table);
		}

		private Join addJoin(String option, Serializable table) {
			expressionType = Type.JOIN;
			NestedJoin joinSelect = new NestedJoin(source);
			setQuery(joinSelect);
			Join j = joinSelect.addJoin(option, table, null);
			j.setPrevious(this);
			return j;
		}

		/**
		 * Returns the head of an Expression chain after binding it to this link's query; any other
		 * value is returned unchanged.
		 */
		private Serializable checkExpression(Serializable obj) {
			if (obj instanceof Expression) {
				Expression ex = (Expression) ((Expression) obj).getFirst();
				ex.setQuery(getQuery());
				return ex;
			} else
				return obj;
		}

		/**
		 * Renders one operand by kind. A Select becomes a parenthesised subquery one level deeper,
		 * and an Expression chain is written in parentheses. A registered entity becomes its table
		 * or alias name. Anything else goes through getColumnOrParameterName without null checks,
		 * so a literal String is inlined as quoted text and a Number as its digits.
		 */
		String toString(Serializable obj) {
			if (obj == null) {
				return "";
			} else if (obj instanceof Select) {
				Select sel = (Select) obj;
				sel.setParent(getQuery());
				return "(" + sel.createSQL(getQuery().level + 1) + ") ";
			} else if (obj instanceof Expression) {
				Expression exp = (Expression) obj;
				StringBuilder builder = new StringBuilder();
				builder.append("(");
				exp.setQuery(getQuery());
				exp.writeSQL(builder);
				builder.append(")");
				return builder.toString();
			} else if (getQuery().isUsingEntity(obj)) {
				return getQuery().getTableOrAliasName(obj);
			} else {
				try {
					return getQuery().getColumnOrParameterName(this, obj, false);
				} catch (NullParameterNotifycation e) {
					return "";
				}
			}
		}

		@Override
		public String toString() {

			String result = "";

			switch (expressionType) {

				// A DEFAULT link writes its source only when another token follows; the trailing
				// link each operator creates is DEFAULT with no next, so it writes nothing.
				case DEFAULT:
					result = (getNext() == null ? "" : toString(source));
					break;

				case ACCEPT:
					result = toString(source) + " = " + toString(dest);
					break;

				case ASCENDING:
					result = toString(source) + " ASC";
					break;

				case DESCENDING:
					result = toString(source) + " DESC";
					break;

				// Writes only the suffix, because the ASC or DESC link before it has already
				// written the column.
				case NULLSFIRST:
					result = " NULLS FIRST";
					break;

				case NULLSLAST:
					result = " NULLS LAST";
					break;

				case JOIN:
					// エンティティの場合は別名付きのテーブル名を出力する。
					if (getQuery().isUsingEntity(source)) {
						result = getQuery().getTableAsAliasOrTemporaryName(source);
					} else {
						result = toString(source);
					}
					break;

				// INTO writes the target column as a column alias, so $(a).sum().into(b) writes
				// "SUM(A) B" when dest is a registered field; alias("NAME") writes the name itself.
				case INTO:
					if (dest != null && getQuery().isUsingField(dest)) {
						result = (getFirst() != this ? "" : toString(source)) + " " + getQuery().getColumnName(dest);
					} else if (dest instanceof String) {
						result = (getFirst() != this ? "" : toString(source)) + " " + dest;
					}
					break;

				case AVG:
					result = "AVG(" + toString(source) + ")";
					break;

				case COUNT:
					// A null source writes COUNT(*), otherwise COUNT of the rendered source.
					result = "COUNT(" + (source == null ? "*" : toString(source)) + ")";
					break;

				case MAX:
					result = "MAX(" + toString(source) + ")";
					break;

				case MIN:
					result = "MIN(" + toString(source) + ")";
					break;

				case SUM:
					result = "SUM(" + toString(source) + ")";
					break;

				case ADD:
					// String-typed operands are concatenated with ||; any other or unknown type
					// uses +.
					if (String.class.equals(getType())) {
						result = (getFirst() != this ? "" : toString(source)) + " || " + toString(dest);
					} else {
						result = (getFirst() != this ? "" : toString(source)) + " + " + toString(dest);
					}
					break;

				case DIVIDE:
					result = (getFirst() != this ? "" : toString(source)) + " / " + toString(dest);
					break;

				case MULITIPLY:
					result = (getFirst() != this ? "" : toString(source)) + " * " + toString(dest);
					break;

				case SUBTRACT:
					result = (getFirst() != this ? "" : toString(source)) + " - " + toString(dest);
					break;

				default:
					break;
			}
			return result;
		}

	}

	/**
	 * INSERT for the dummy entity given at construction. values(...) takes ACCEPT expressions and
	 * select(...) builds INSERT ... SELECT. With neither, every writable column gets a placeholder
	 * named after the column.
	 */
	public static class Insert extends UpdateQueryBase {

		Insert(Serializable entity) {
			super(entity);
		}

		/**
		 * Child select for INSERT ... SELECT; when set it takes precedence over values expressions
		 * in createSQL.
		 */
		Select	select	= null;

		/**
		 * Each expression is replaced by the head of its chain and bound to this query, because a
		 * caller may hold a later link of the chain.
		 */
		public Insert values(Expression... expressions) {
			setPrepared(false);
			this.expressions = expressions;

			int i = 0;
			for (Expression c : expressions) {
				Token t = c.getFirst();
				t.setQuery(this);
				this.expressions[i] = (Expression) t;
				i++;
			}
			return this;
		}

		/**
		 * Builds a child Select from the chain heads, parented to this Insert so the root maps and
		 * SQL context are shared. The INSERT column list is later read from the INTO targets of
		 * these expressions.
		 */
		public Select select(Expression... expressions) {
			setPrepared(false);
			Expression[] exp = new Expression[expressions.length];
			int i = 0;
			for (Expression c : expressions) {
				Token t = c.getFirst();
				t.setQuery(this);
				exp[i] = (Expression) t;
				i++;
			}

			select = new Select(exp);
			select.setParent(this);
			select.setSQLContext(getSQLContext());
			return select;

		}

		/**
		 * For ACCEPT, the source must be a registered field of this statement's entity and the
		 * expression an ACCEPT; otherwise a RuntimeException names it. The column name and the
		 * rendered dest are then appended. For INTO, the chain is walked to its first INTO link
		 * and that dest's column name is appended.
		 */
		private void extractColumnAndValues(ArrayList<String> columnList,
				ArrayList<String> valueList, Expression exp,
				Expression.Type exType) {
			Serializable s = exp.source;
			switch (exType) {
				case ACCEPT:
					exp.getType();
					if (!isUsingField(s)
							|| !exp.expressionType.equals(exType)
							|| (getRoot().entityFieldToMeta.get(s).$$ != entity)) {
						throw new RuntimeException("an invalid expression is specified [" + exp.toString() + "]");
					}

					// Each accepted column that has a Column entry overwrites minimize, so the
					// last such column decides how non-scalar literals are serialised.
					if (getRoot().entityFieldToColumn.containsKey(s)) {
						// カラムのminimizeオプションをクエリーのminimizeオプションに反映する。
						minimize = getRoot().entityFieldToColumn.get(s).isMinimize();
					}

					columnList.add(getColumnName(s));
					valueList.add(exp.toString(exp.dest));
					break;
				case INTO:
					Serializable dest = null;
					for (Expression lastExp = exp; lastExp != null; lastExp = (Expression) lastExp.getNext()) {
						if (lastExp.expressionType.equals(Expression.Type.INTO)) {
							dest = lastExp.dest;
							break;
						}
					}
					if (dest == null) {
						throw new RuntimeException("an invalid expression is specified [" + exp.toString() + "]");
					}
					columnList.add(getColumnName(dest));
					break;
				default:
					break;
			}
		}

		@Override
		public String createSQL() {

			ArrayList<String> columnList = new ArrayList<String>();
			ArrayList<String> valueList = new ArrayList<String>();

			if (select != null) {
				/*
				 * insert文の最初のカラムリストを取り出すためには select 構文を事前に自パースしなければならない
				 */
				for (Serializable object : select.values) {
					if (object instanceof Expression) {
						Expression exp = (Expression) object;
						extractColumnAndValues(columnList, valueList, exp,
								Expression.Type.INTO);
					}
				}
			} else {
				// With explicit expressions, each is rebound to this query before extraction.
				// Otherwise the entity's columns are listed, read-only ones skipped, each with its
				// DB name and a ":" placeholder from its property name, registered in Params with
				// the column type.
				if (expressions.length > 0) {
					for (Expression exp : expressions) {
						exp.setQuery(this);
						extractColumnAndValues(columnList, valueList, exp,
								Expression.Type.ACCEPT);
					}
				} else {
					List<Column> cols = getRoot().entityToMeta.get(entity).getColumns();
					for (Column col : cols) {
						if (col.isReadOnly()) {
							continue;
						}
						columnList.add(col.getDBColumnName());
						valueList.add(":" + col.getName());
						getRoot().addParameter(col.getName(), col.getType());
					}
				}

			}

			StringBuilder builder = new StringBuilder();

			builder.append(indent() + "INSERT INTO ");
			builder.append(getDBTableName(entity));

			// INSERT ... SELECT writes a column list only when INTO targets were found, then the
			// subquery one level deeper.
			if (select != null) {
				if (columnList.size() > 0) {
					builder.append(" (\n");
					writeList(columnList, builder);
					builder.append(indent() + ")\n");
				}

				builder.append(indent() + " " + select.createSQL(level + 1));
			} else {
				// Column and VALUES lists are each written only when non-empty, one item per line.
				if (columnList.size() > 0) {
					builder.append("(\n");
					writeList(columnList, builder);
					builder.append(indent() + ")\n");
				}

				if (valueList.size() > 0) {
					builder.append(indent() + "VALUES(\n");
					writeList(valueList, builder);
					builder.append(indent() + ")\n");
				}
			}

			return builder.toString();

		}

		public Insert prepare() {
			_prepare(true);
			return this;
		}

		public Insert prepare(boolean includeNullParamCondition) {
			_prepare(includeNullParamCondition);
			return this;
		}

	}

	/**
	 * NONE marks a Select that is not a union branch; the other values pick the keyword written
	 * before a chained select.
	 */
	public static enum UnionType {

		NONE, DEFAULT, ALL, MINUS

	};

	/**
	 * UPDATE for the dummy entity given at construction: set(...) supplies ACCEPT expressions and
	 * the where variants build the WHERE chain, each resetting the prepared flag.
	 */
	public static class Update extends UpdateQueryBase {

		private Condition	where	= null;

		Update(Serializable entity) {
			super(entity);
		}

		/**
		 * Chain heads replace the given expressions and are bound to this query, so a later link
		 * passed in is still written from its start.
		 */
		public Update set(Expression... expressions) {
			setPrepared(false);
			this.expressions = expressions;

			int i = 0;
			for (Expression c : expressions) {
				Token t = c.getFirst();
				t.setQuery(this);
				this.expressions[i] = (Expression) t;
				i++;
			}
			return this;
		}

		public Condition<Update> whereDynamicCondition(String key) {
			setPrepared(false);
			where = new DynamicCondition(this, null, key);
			return new Condition(this, where);
		}

		public Condition<Update> whereEvaluateNonNulls(Condition nestedCondition) {
			setPrepared(false);
			where = new Condition(this, null, nestedCondition);
			where.setEvaluateNonNulls(true);
			return new Condition(this, where);
		}

		public Comparer<Update, ?> whereEvaluateNonNulls(Serializable object) {
			setPrepared(false);
			where = new Condition(this, null);
			where.setEvaluateNonNulls(true);
			return where.$if(object);
		}

		public Condition<Update> where(Condition nestedCondition) {
			setPrepared(false);
			where = new Condition(this, null, nestedCondition);
			return new Condition(this, where);
		}

		public Comparer<Update, ?> where(Serializable object) {
			setPrepared(false);
			where = new Condition(this, null);
			return where.$if(object);
		}

		/**
		 * Each SET expression is rebound to this query and written on its own line; writeList
		 * separates the lines with commas, giving "source = value" pairs.
		 */
		@Override
		public String createSQL() {

			StringBuilder builder = new StringBuilder();

			builder.append(indent() + "UPDATE ");
			builder.append(getDBTableName(entity));
			builder.append(" SET\n");

			ArrayList<String> colList = new ArrayList<String>();

			for (Expression exp : expressions) {

				exp.setQuery(this);
				StringBuilder s = new StringBuilder();
				exp.writeSQL(s);
				colList.add(indent() + s.toString());
			}

			writeList(colList, builder);

			if (where != null) {
				builder.append(indent() + "WHERE\n");
				builder.append(indent() + " ");
				where.writeSQL(builder);
				builder.append("\n");
			}

			return builder.toString();

		}

		public Update prepare() {
			_prepare(true);
			return this;
		}

		public Update prepare(boolean includeNullParamCondition) {
			_prepare(includeNullParamCondition);
			return this;
		}

	}

	/**
	 * Statement being built. update, delete and insert replace it each time; select sets it only
	 * when none exists. setQuery also stores this context on the query's root.
	 */
	Query								query			= null;
	Class								entityType;
	Params<T>							_params			= null;
	/**
	 * The varargs array passed to the constructor, kept for its component type when results are
	 * mapped into a Table or a default Params is made.
	 */
	T[]									typeParam		= null;
	Class								dataProviderType= null;
	Class								dataResolverType= null;

	/**
	 * Remote groups by id, created by $useRemote on first use; setRemoteConnection looks an id up
	 * here.
	 */
	HashMap<String, Remote>				idToRemote;
	/**
	 * Entity-to-Remote map that isRemote consults; an entity appears here only after $useRemote.
	 */
	HashMap<ITableDef, Remote>			entityToRemote	= null;

	HashMap<ITableDef, Remote> getEntityToRemote() {
		return entityToRemote;
	}

	/**
	 * Entities fetched through one remote connection under an id. createRemoteSnapshot reads the
	 * connection through the context's entity map.
	 */
	public static class Remote implements Serializable {
		String								id;
		Connection							connection;
		ArrayList<ITableDef>				entiies;
		HashMap<ITableDef, String>			sqls;
		public Remote(String id) {
			entiies = new ArrayList<ITableDef>();
			sqls	= new HashMap<ITableDef,String>();
			this.id = id;
		}

		public Connection getConnection() {
			return connection;
		}

		public void setConnection(Connection connection) {
			this.connection = connection;
		}

		public ArrayList<ITableDef> getEntites() {
			return entiies;
		}

		public HashMap<ITableDef, String> getQueries() {
			return sqls;
		}
	}

	/**
	 * The id must already be registered by $useRemote or $useRemoteDummy.
	 */
	public void setRemoteConnection(String id, Connection connection) {
		idToRemote.get(id).setConnection(connection);
	}

	/**
	 * Dummy instance of the entity type. select() makes it the INTO target of the first select,
	 * and the no-argument update, delete and insert target it.
	 */
	public T	$$		= null;
	/**
	 * Typed entity view of the Params, filled only when setParams receives a Params whose rows are
	 * typed.
	 */
	public T	params	= null;

	/**
	 * The varargs array is used only for its runtime component type. For Object no dummy is made,
	 * and a failure to make one is ignored, leaving $$ null.
	 */
	public SQL(T... e) {

		entityType = e.getClass().getComponentType();
		typeParam = e;

		try {

			if (!entityType.equals(Object.class))
				$$ = (T) $useDummy(entityType);

		} catch (Exception e1) {
			// ダミーの生成に失敗した場合は無視する。
		}

	}

	/**
	 * Reuses the table's dummy and fills its metadata instead of creating a new instance.
	 */
	public SQL(WebSQLTable<T> table, T... e) {
		this.entityType = e.getClass().getComponentType();
		this.typeParam = e;
		if (table.$$ == null) {
			// ダミーエンティティがない場合は以降の処理を省略する。
			return;
		}

		this.$$ = table.$$;
		_useDummy(table.$$, null);
	}

	public void setParams(Params<T> param) {
		this._params = param;
		if (_params.isTypedRow()) {
			this.params = this._params.getEntity();
		}
	}

	/**
	 * Created lazily from typeParam, so parameters added by rendering go into a Params of the
	 * right row type.
	 */
	public Params<T> getParams() {
		if (_params == null) {
			// 未設定の場合は typeParam から生成する。
			setParams(new Params<T>(typeParam));
		}
		return _params;
	}

	/**
	 * Delegates to getSQL(false), which renders again and leaves out conditions on null
	 * parameters.
	 */
	public String getSQL() {
		return query.getSQL(false);
	}

	public void clearParams() {
		try {
			getParams().clearColumns();
		} catch (DataException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Clears parameter columns before dropping the Params, so a Params object held elsewhere is
	 * emptied too.
	 */
	public void resetAll() {
		clearParams();
		query	 = null;
		_params  = null;
	}

	public MetaData getMetaData(Serializable dummyEntity) {
		if (query != null) {
			return query.getMetaData(dummyEntity);
		} else {
			return null;
		}
	}

	void setQuery(Query query) {
		this.query = query;
		this.query.setSQLContext(this);
	}

	public int execute(Connection conn, boolean pendingCommit, boolean reuseStatement) throws DataException {
		return query.execute(conn, pendingCommit, reuseStatement);
	}

	/**
	 * Only a Select can return rows; other statements throw DataException and must use the execute
	 * that returns an update count.
	 */
	public List<T> execute(Connection conn) throws DataException {
		if (!(query instanceof Select))
			throw new DataException("This operation is invalid.");
		return ((Select) query).execute(conn, typeParam, _params);
	}

	public Table<T> getActiveTable(Connection conn) throws DataException {
		if (!(query instanceof Select))
			throw new DataException("This operation is invalid.");
		return ((Select) query).getTable(conn, typeParam, _params);
	}

	/**
	 * Turns includeNullParamCondition on so every condition shows with its parameters, and turns
	 * it off again in finally.
	 */
	@Override
	public String toString() {
		if (query != null) {
			query.includeNullParamCondition = true;
			try {
				return getClass().getName() + "{\n" + query.createSQL() + "}\n" + getParams().toString();
			} finally {
				query.includeNullParamCondition = false;
			}
		}
		return "";
	}

	/**
	 * Every upper-case letter after the first gets an underscore unless one precedes it. With
	 * upper case, "userId" becomes "USER_ID"; otherwise "user_id". Consecutive capitals are split,
	 * so "URL" becomes "U_R_L".
	 */
	public static String camelToUnderscore(String name, boolean changeAllCharToUpperCase) {
		StringBuffer sBuff = new StringBuffer();
		char[] nameChars = name.toCharArray();
		for (int i = 0; i < nameChars.length; i++) {

			if (i > 0 && Character.isUpperCase(nameChars[i]) && nameChars[i - 1] != '_') {
				sBuff.append('_');
				sBuff.append((changeAllCharToUpperCase ? nameChars[i] : Character.toLowerCase(nameChars[i])));
			} else {
				sBuff.append((changeAllCharToUpperCase ? Character.toUpperCase(nameChars[i]) : Character.toLowerCase(nameChars[i])));
			}
		}
		return sBuff.toString();
	}

	/**
	 * An underscore followed by a character is dropped and the character upper-cased; a trailing
	 * underscore is kept. "user_id" becomes "userId", or "UserId" when the initial is to be
	 * upper-cased.
	 */
	public static String underscoreToCamel(String name, boolean changeInitialCharToUpperCase) {

		StringBuffer sBuff = new StringBuffer();
		char[] nameChars = name.toCharArray();
		for (int i = 0; i < nameChars.length; i++) {

			if (nameChars[i] == '_' && i < nameChars.length - 1) {
				sBuff.append(Character.toUpperCase(nameChars[++i]));
				continue;
			}

			if (changeInitialCharToUpperCase && i == 0) {
				sBuff.append(Character.toUpperCase(nameChars[i]));
			} else {
				sBuff.append(Character.toLowerCase(nameChars[i]));
			}
		}
		return sBuff.toString();
	}

	public <E extends Serializable> E $useRemoteDummy(Class<? extends E> type, String remoteId) {
		E entity = $useDummy(type, null);
		$useRemote((ITableDef) entity, remoteId);
		return entity;
	}

	/**
	 * Creates the Remote for an id on first use and links the entity to it once; a later call with
	 * another id for the same entity does not move it.
	 */
	public void $useRemote(ITableDef entity, String remoteId) {
		if (idToRemote == null) {
			idToRemote = new HashMap<String, Remote>();
		}
		if (!idToRemote.containsKey(remoteId)) {
			idToRemote.put(remoteId, new Remote(remoteId));
		}
		Remote remote = idToRemote.get(remoteId);
		if (!remote.entiies.contains(entity)) {
			remote.entiies.add(entity);
			if (entityToRemote == null) {
				entityToRemote = new HashMap<ITableDef, Remote>();
			}
			entityToRemote.put(entity, remote);
		}
	}

	public <E extends Serializable> E $useDummy(Class<? extends E> type) {
		return $useDummy(type, null);
	}

	/**
	 * The type must be instantiable by newInstance; any failure is rethrown as RuntimeException.
	 */
	public <E extends Serializable> E $useDummy(Class<? extends E> type, String alias) {
		E entity;
		try {
			entity = (E) type.newInstance();
		} catch (Exception e1) {
			throw new RuntimeException(e1);
		}
		_useDummy(entity, alias);
		return entity;
	}

	/**
	 * Fills the entity with dummy field values through its metadata but registers it on no query.
	 * Registration happens when a query first meets the entity, for example in from, into or a
	 * constructor.
	 */
	private <E extends Serializable> void _useDummy(E entity, String alias) {

		MetaData<E> meta;
		if (ITableDef.class.isAssignableFrom(entity.getClass())) {
			try {
				meta = (MetaData<E>) ((ITableDef) entity).createMetaData();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		} else {
			meta = new MetaData((Object) entity.getClass());
		}

		if (alias != null) {
			meta.setAlias(alias);
		}

		meta.fillDummyValue(entity);

	}

	/**
	 * Only the first select on a context becomes its query and gets $$ as INTO. Later calls return
	 * an unattached Select, usable as a subquery or union input.
	 */
	public Select select(Serializable... columns) {

		Select select = new Select();

		if (this.query == null) {
			if ($$ != null) {
				select.into($$);
			}
			setQuery(select);
		}
		select.values(columns);

		return select;
	}

	public Update update(Serializable entity) {
		Update update = new Update(entity);
		setQuery(update);
		return update;
	}

	public Update update() {
		Update update = new Update($$);
		setQuery(update);
		return update;
	}

	public Delete delete(Serializable entity) {
		Delete delete = new Delete(entity);
		setQuery(delete);
		return delete;
	}

	public Delete delete() {
		Delete delete = new Delete($$);
		setQuery(delete);
		return delete;
	}

	public Insert insert(Serializable entity) {
		Insert insert = new Insert(entity);
		setQuery(insert);
		return insert;
	}

	public Insert insert() {
		Insert insert = new Insert($$);
		setQuery(insert);
		return insert;
	}

	/**
	 * The returned object renders as ":name" and registers the name in Params when written.
	 */
	public BindParameter $bindParam(String name) {
		return new BindParameter(name);
	}

	/**
	 * Named placeholder value. An empty name, or one starting with a digit, is rejected with a
	 * RuntimeException when rendered.
	 */
	public static class BindParameter implements Serializable {

		String name;

		public BindParameter(String name) {
			this.name = name;
		}

	}

	/**
	 * Builds a detached chain with no query. where(...), and(...) and the like bind it later
	 * through its head, so the returned tail link may be passed in.
	 */
	@SuppressWarnings("rawtypes")
	public Condition $if(Condition nestedCondition) {
		Condition rootCondition = new Condition(null, null, nestedCondition);
		return new Condition(null, rootCondition);
	}

	public Comparer $if(Serializable value) {
		return new Condition(null, null).$if(value);
	}

	/**
	 * Conjunction NOT and the negative flag on the wrapper make the nested chain render inside NOT
	 * (...).
	 */
	@SuppressWarnings("rawtypes")
	public Condition $not(Condition nestedCondition) {
		Condition rootCondition = new Condition(null, null, nestedCondition);
		rootCondition.conjunction = "NOT";
		rootCondition.negative = true;
		return new Condition(null, rootCondition);
	}

	public Comparer $not(Serializable value) {
		return new Condition(null, null).$not(value);
	}

	/**
	 * The key must already be registered by whereDynamicCondition, andDynamicCondition or
	 * orDynamicCondition, or the map lookup yields null.
	 */
	public void setDynamicCondtion(String key, Condition condition) {
		if (query != null) {
			query.getDynamicCondtions().get(key).setNestedCondition(condition);
		}
	}

	public void resetDynamicCondtions() {
		if (query != null) {
			query.resetDynamicCondtions();
		}
	}

	/**
	 * Non-null evaluation is set on the wrapper after the tail link exists and spreads into the
	 * nested chain's head.
	 */
	@SuppressWarnings("rawtypes")
	public Condition $evaluateNonNulls(Condition nestedCondition) {
		Condition rootCondition = new Condition(null, null, nestedCondition);
		Condition nextCondition = new Condition(null, rootCondition);
		rootCondition.setEvaluateNonNulls(true);
		return nextCondition;
	}

	public Comparer $evaluateNonNulls(Serializable value) {
		Condition condition = new Condition(null, null);
		condition.setEvaluateNonNulls(true);
		return condition.$if(value);
	}

	public Expression $(Serializable source) {
		return new Expression(null, null, source);
	}

	/**
	 * Used by indent, which asks for two spaces per nesting level.
	 */
	static String space(int size) {
		char[] c = new char[size];
		for (int i = 0; i < size; i++) {
			c[i] = ' ';
		}
		return new String(c);
	}

	/**
	 * Base of every chain element: a doubly linked list through previous and next, plus the query
	 * the chain renders against.
	 */
	public static class Token implements Serializable {
		protected Query	query;
		private Token	previous	= null;
		private Token	next		= null;

		/**
		 * Linking comes before setQuery because setQuery follows next; at construction there is
		 * none yet, so only this token is bound.
		 */
		protected Token(Query query, Token previous) {
			setPrevious(previous);
			setQuery(query);
		}

		/**
		 * Binding spreads only forward along next, so callers pass the head of a chain to bind all
		 * of it.
		 */
		void setQuery(Query query) {
			this.query = query;
			if (next != null) {
				next.setQuery(query);
			}
		}

		Class getType() {
			return null;
		}

		protected Query getQuery() {
			return query;
		}

		/**
		 * BindParameters and ":"-prefixed strings are parameters, and an array only if all its
		 * elements are. A registered field is not; any other value is, since it becomes a
		 * generated placeholder.
		 */
		protected boolean isParameter(Serializable value) {
			if (value == null)
				return false;
			if (value instanceof BindParameter) {
				return true;
			} else if (value instanceof String && ((String) value).charAt(0) == ':') {
				return true;
			} else if (value.getClass().isArray()) {
				for (Serializable v : (Serializable[]) value) {
					if (!isParameter(v))
						return false;
				}
				return true;
			} else if (getQuery().isUsingField(value)) {
				return false;
			} else {
				return true;
			}
		}

		/**
		 * Writes this token and then recurses into the rest of the chain, so calling it on the
		 * head writes the whole chain.
		 */
		protected void writeSQL(StringBuilder builder) {
			builder.append(toString());
			if (getNext() != null) {
				getNext().writeSQL(builder);
			}
		}

		protected Token getPrevious() {
			return previous;
		}

		/**
		 * Keeps both links consistent: the old previous loses its next, and the new previous
		 * points at this token, replacing any next it had.
		 */
		protected void setPrevious(Token previous) {
			if (previous == this.previous)
				return;
			if (this.previous != null) {
				this.previous.next = null;
			}
			this.previous = previous;
			if (this.previous != null) {
				this.previous.next = this;
			}
		}

		protected Token getNext() {
			return next;
		}

		/**
		 * Sets only the forward link; setPrevious is the method that updates both sides.
		 */
		protected void setNext(Token next) {
			this.next = next;
		}

		protected Token getFirst() {
			Token t;
			for (t = this; t.getPrevious() != null; t = t.getPrevious())
				;
			return t;
		}

		protected Token getLast() {
			Token t;
			for (t = this; t.getNext() != null; t = t.getNext())
				;
			return t;
		}
	}

	/**
	 * Checked signal raised while rendering when a parameter is null or unset and must be omitted.
	 * Callers catch it to drop the condition or operand concerned.
	 */
	static class NullParameterNotifycation extends Exception {
		NullParameterNotifycation() {
			super("NullParameterNotifycation");
		}
	}

	/**
	 * One link of a WHERE or ON chain. It holds either a left operand value, compared by the
	 * Comparer that follows, or a nested chain written in parentheses, plus the conjunction
	 * written before it. where(a).is(1).and(b).is(2) yields Condition(a), Comparer, Condition(AND
	 * b), Comparer and an empty trailing Condition that writes nothing.
	 */
	public static class Condition<Q> extends Token {

		/**
		 * Set to the query on every setQuery, so a chain can return to its statement through end.
		 */
		public Q end;

		Condition nestedCondition = null;

		Serializable value = null;

		String conjunction = null; // AND, OR, AND NOT, OR NOT, NOT

		/**
		 * Set during null omission so that the first condition actually written has no leading AND
		 * or OR.
		 */
		boolean withoutConjunction = false;

		boolean evaluateNonNulls = false;

		/**
		 * Marks NOT forms. For a value comparison the closing parenthesis is written by the
		 * Comparer after this link.
		 */
		boolean negative = false;

		Condition(Query query, Token previous) {
			super(query, previous);
		}

		Condition(Query query, Token previous, Condition condition) {
			super(query, previous);
			setNestedCondition(condition);
		}

		/**
		 * Stores the head of the given chain and binds it to this condition's query.
		 */
		void setNestedCondition(Condition condition) {
			nestedCondition = (Condition) condition.getFirst();
			nestedCondition.setQuery(query);
		}

		/**
		 * 自身が保持する値のクラスタイプ、もしくは入れ子の条件オブジェクトのクラスタイプを返します。
		 */
		@Override
		Class getType() {
			if (value != null) {
				return value.getClass();
			} else if (nestedCondition != null) {
				return nestedCondition.getClass();
			}else{
				return Object.class;
			}
		}

		/**
		 * Clears any nested chain and conjunction and returns a Comparer linked after this
		 * condition.
		 */
		Comparer<Q, ?> $if(Serializable value) {
			nestedCondition = null;
			this.value = value;
			conjunction = null;
			return createComparer(getQuery(), this, (Class) Query.class, value.getClass());
		}

		Comparer<Q, ?> $not(Serializable value) {
			nestedCondition = null;
			this.value = value;
			// "NOT (" opens here, and the Comparer after this link closes it because negative is
			// set.
			conjunction = "NOT (";
			negative = true;
			return createComparer(getQuery(), this, (Class) Query.class, value.getClass());
		}

		/*
		 * 入れ子の条件にもクエリーを設定する
		 */
		@Override
		void setQuery(Query query) {
			// Binding also spreads into the nested chain, which lies outside the next links.
			super.setQuery(query);
			if (nestedCondition != null) {
				nestedCondition.setQuery(query);
			}
			end = (Q) query;
		}

		/**
		 * Sets AND on this link with the given chain as nested, then returns a new empty link for
		 * further conjunctions.
		 */
		public Condition<Q> and(Condition condition) {
			conjunction = "AND";
			nestedCondition = (Condition) condition.getFirst();
			nestedCondition.setQuery(this.query);
			value = null;
			return new Condition(getQuery(), this);
		}

		public Comparer<Q, ?> and(Serializable value) {
			conjunction = "AND";
			nestedCondition = null;
			this.value = value;
			return createComparer(getQuery(), this, (Class) Query.class, value.getClass());
		}

		public Condition<Q> andNot(Condition condition) {
			conjunction = "AND NOT";
			nestedCondition = (Condition) condition.getFirst();
			nestedCondition.setQuery(this.query);
			negative = true;
			value = null;
			return new Condition(getQuery(), this);
		}

		public Comparer<Q, ?> andNot(Serializable value) {
			// Writes " AND NOT( " before the left operand; the following Comparer adds the closing
			// parenthesis because negative is set.
			conjunction = "AND NOT(";
			nestedCondition = null;
			negative = true;
			this.value = value;
			return createComparer(getQuery(), this, (Class) Query.class, value.getClass());
		}

		public Condition<Q> andEvaluateNonNulls(Condition condition) {
			conjunction = "AND";
			nestedCondition = (Condition) condition.getFirst();
			nestedCondition.setQuery(this.query);
			value = null;
			setEvaluateNonNulls(true);
			return new Condition(getQuery(), this);
		}

		public Comparer<Q, ?> andEvaluateNonNulls(Serializable value) {
			conjunction = "AND";
			nestedCondition = null;
			this.value = value;
			setEvaluateNonNulls(true);
			return createComparer(getQuery(), this, (Class) Query.class, value.getClass());
		}

		/**
		 * The DynamicCondition is registered on the query under key and written in place of a
		 * nested chain once setDynamicCondtion supplies one.
		 */
		public Condition<Q> andDynamicCondition(String key) {
			conjunction = "AND";
			nestedCondition = new DynamicCondition(getQuery(), this, key);
			this.value = null;
			return new Condition(getQuery(), this);
		}

		public Condition<Q> or(Condition condition) {
			conjunction = "OR";
			nestedCondition = (Condition) condition.getFirst();
			nestedCondition.setQuery(this.query);
			value = null;
			return new Condition(getQuery(), this);
		}

		public Condition<Q> orNot(Condition condition) {
			conjunction = "OR NOT";
			negative = true;
			nestedCondition = (Condition) condition.getFirst();
			nestedCondition.setQuery(this.query);
			value = null;
			return new Condition(getQuery(), this);
		}

		public Comparer<Q, ?> orEvaluateNonNulls(Serializable value) {
			conjunction = "OR";
			nestedCondition = null;
			this.value = value;
			setEvaluateNonNulls(true);
			return createComparer(getQuery(), this, (Class) Query.class, value.getClass());
		}

		public Condition<Q> orEvaluateNonNulls(Condition condition) {
			conjunction = "OR";
			nestedCondition = (Condition) condition.getFirst();
			nestedCondition.setQuery(this.query);
			value = null;
			setEvaluateNonNulls(true);
			return new Condition(getQuery(), this);
		}

		public Condition<Q> orDynamicCondition(String key) {
			conjunction = "OR";
			nestedCondition = new DynamicCondition(getQuery(), this, key);
			value = null;
			return new Condition(getQuery(), this);
		}

		public Comparer<Q, ?> or(Serializable value) {
			conjunction = "OR";
			nestedCondition = null;
			this.value = value;
			return createComparer(getQuery(), this, (Class) Query.class, value.getClass());
		}

		public Comparer<Q, ?> orNot(Serializable value) {
			conjunction = "OR NOT (";
			negative = true;
			nestedCondition = null;
			this.value = value;
			return createComparer(getQuery(), this, (Class) Query.class, value.getClass());
		}

		@Override
		public String toString() {

			// With non-null evaluation on, a condition whose parameters are null is left out of
			// the SQL. This does not happen when includeNullParamCondition is set or the absolute
			// fake condition is active. The flags stay on the tokens between renders, so each written
			// condition resets withoutConjunction on the next Condition each time.
			if (!getQuery().includeNullParamCondition && isEvaluateNonNulls() && !getQuery().isUseAbsoluteFakeCondition()) {
				// The check covers this link, its Comparer and the heads of nested chains; if
				// nothing is null the condition renders normally.
				try {
					checkNullParams();
					// nullノーマライズ: a written condition gives the next one its conjunction back
					for (Token t = getNext(); t != null; t = t.getNext()) {
						if (t instanceof Condition) {
							((Condition) t).withoutConjunction = false;
							break;
						}
					}
				} catch (NullParameterNotifycation x) {
					// When the head condition, or one that follows only dropped ones, is dropped,
					// the next Condition is marked withoutConjunction, so the WHERE text does not
					// start with a bare AND or OR.
					if (getFirst() == this || withoutConjunction) {
						for (Token t = getNext(); t != null; t = t.getNext()) {
							if (t instanceof Condition) {
								((Condition) t).withoutConjunction = true;
								return "";
							}
						}
						return "";
					} else {
						return "";
					}
				}
			}

			String result;
			// Under null omission a negated condition that lost its conjunction still needs its
			// NOT: " NOT (" before a value, closed by its Comparer, or " NOT " before a
			// parenthesised nested chain.
			if (isNegative() && withoutConjunction) {
				if (nestedCondition == null) {
					result = " NOT (";
				} else {
					result = " NOT ";
				}
			} else {
				result = (withoutConjunction || conjunction == null ? "" : " " + conjunction + " ");
			}
			try {
				if (nestedCondition != null) {
					StringBuilder builder = new StringBuilder();
					// A DynamicCondition without a nested chain writes nothing; one with a chain
					// writes it through its own toString without extra parentheses.
					if (nestedCondition instanceof DynamicCondition) {
						if (nestedCondition.nestedCondition == null) {
							return "";
						}
						nestedCondition.writeSQL(builder);
					} else {
						builder.append("(");
						nestedCondition.writeSQL(builder);
						builder.append(")");
					}
					result += builder.toString();

				} else if (value != null) {
					// The value is the left operand, usually a field, so the Comparer after this
					// link supplies the operator.
					result += getQuery().getColumnOrParameterName(this, value, isEvaluateNonNulls());
				} else {
					return "";
				}
			} catch (NullParameterNotifycation e) {
				return "";
			}
			return result;
		}

		/**
		 * Throws when a non-field value on this link, or the Comparer after it, resolves to a null
		 * parameter, then repeats for the head of each nested chain. Later links render their own
		 * checks. between(:from, :to) with only :to null still passes, because BETWEEN tolerates
		 * one null bound.
		 */
		void checkNullParams() throws NullParameterNotifycation {
			for (Condition condition = this; condition != null;) {
				if (condition.value != null && !(getQuery()).isUsingField(condition.value)) {
					getQuery().getColumnOrParameterName(condition, condition.value, true);
				}
				if (condition.getNext() instanceof Comparer) {
					Comparer comparer = (Comparer) condition.getNext();
					comparer._toString();
				}
				if (condition.nestedCondition != null) {
					condition = condition.nestedCondition;
				} else {
					condition = null;
				}
			}
		}

		boolean isEvaluateNonNulls() {
			return evaluateNonNulls;
		}

		/**
		 * Spreads into the nested chain's head and, through it, into deeper nested chains.
		 */
		void setEvaluateNonNulls(boolean evaluateNonNulls) {
			this.evaluateNonNulls = evaluateNonNulls;
			if (nestedCondition != null) {
				nestedCondition.setEvaluateNonNulls(evaluateNonNulls);
			}
		}

		@Override
		protected void writeSQL(StringBuilder builder) {
			builder.append(toString());
			if (getNext() != null) {
				getNext().writeSQL(builder);
			}
		}

		public boolean isNegative() {
			return negative;
		}

		/**
		 * 自身の値が remoteTable のフィールドで比較値がプレースホルダの場合、
		 * もしくはその逆パターンの場合に true を返します。
		 *
		 * @param remoteTable
		 */
		public boolean isExportable(Serializable remoteTable) {
			Comparer comp = null;

			// Only a link directly followed by a Comparer can be exported, so links holding nested
			// chains and the empty tail return false.
			if (getNext() instanceof Comparer) {
				comp = (Comparer) getNext();
			} else {
				return false;
			}

			if (
			// type1: Remote.field = :param
			// type2: Remote.field != :param
			(getQuery().isRemote(remoteTable, value) && isParameter(comp.values))
					// type3: :param = Remote.field
					// type4: :param != Remote.field
					|| (isParameter(value) && getQuery().isRemote(remoteTable, comp.values))) {
				return true;
			}

			return false;
		}

	}

	/**
	 * The class arguments serve only generic inference; the runtime object is a plain Comparer.
	 */
	@SuppressWarnings("unchecked")
	public static <Q, T> Comparer<Q, T> createComparer(Query query, Token previous, Class<? extends Q> quertType, Class<? extends T> dataType) {
		return new Comparer(query, previous);
	}

	/**
	 * Named slot in a condition chain whose content is supplied later through the query's
	 * dynamic-condition map.
	 */
	public static class DynamicCondition<Q> extends Condition<Q> {

		private String name = null;

		/**
		 * Registration happens here only when a query is known; detached ones register when
		 * setQuery binds them.
		 */
		DynamicCondition(Query query, Token previous, String name) {
			super(query, previous);
			this.name = name;
			if (query != null) {
				query.getDynamicCondtions().put(name, this);
			}
		}

		/**
		 * Re-registers under its name whenever bound, so one built detached and attached later
		 * still appears in the query's map.
		 */
		@Override
		void setQuery(Query query) {
			super.setQuery(query);
			if (query != null && name != null) {
				query.getDynamicCondtions().put(name, this);
			}
		}

		/**
		 * Writes its conjunction and nested chain without parentheses, or nothing while no chain
		 * is set.
		 */
		@Override
		public String toString() {
			if (nestedCondition != null) {
				String result = (withoutConjunction || conjunction == null ? "" : " " + conjunction + " ");

				StringBuilder builder = new StringBuilder();
				nestedCondition.writeSQL(builder);
				result += builder.toString();

				return result;
			} else {
				return "";
			}
		}
	}

	/**
	 * Shared base of all statements. Every lookup of dummies, fields, aliases and the SQL context
	 * goes through getRoot(), so a subquery with a parent uses the outermost query's maps and
	 * parameters.
	 */
	public static abstract class Query extends Token implements Serializable {

		SQL							sqlContext;

		protected	SQLServerType	serverType		= null;

		Query						parent;

		/**
		 * Nesting depth for indentation; indent() gives two spaces per level.
		 */
		int							level			= 0;
		/**
		 * Identity maps, so a field value is found only as the very object the dummy holds, not as
		 * an equal value held by another field.
		 */
		IdentityHashMap<Serializable, MetaData>	entityToMeta		= new IdentityHashMap<Serializable, MetaData>();
		IdentityHashMap<Serializable, Column>	entityFieldToColumn	= new IdentityHashMap<Serializable, Column>();
		IdentityHashMap<Serializable, MetaData>	entityFieldToMeta	= new IdentityHashMap<Serializable, MetaData>();

		/**
		 * Aliases already used on the root; setupDummy appends a counter to keep each new alias
		 * unique.
		 */
		ArrayList<String>			nameList			= new ArrayList<String>();
		/**
		 * While true, null or unset parameters never raise NullParameterNotifycation, so every
		 * condition is written.
		 */
		boolean						includeNullParamCondition	= false;
		boolean						prepared		= false;

		HashMap<String, DynamicCondition> dynamicCondtions = null;

		/**
		 * While true, remote tables are named by their real tables instead of snapshot names;
		 * getRemoteQueries sets it only while it writes the remote SELECTs.
		 */
		boolean onEditingRemoteSelectSQL = false;

		/**
		 * When on, Select writes WHERE NULL IS NOT NULL, which is never true, and conditions are
		 * not omitted for null parameters.
		 */
		boolean useAbsoluteFakeCondition	= false;

		public boolean isMinimize() {
			return minimize;
		}

		public void setMinimize(boolean minimize) {
			this.minimize = minimize;
		}

		boolean minimize = false;

		/**
		 * Text cached by _prepare and returned by getSQL.
		 */
		private String sql;

		Query() {
			super(null, null);
		}

		public boolean isUseAbsoluteFakeCondition() {
			return useAbsoluteFakeCondition;
		}

		public void setUseAbsoluteFakeCondition(boolean useAbsoluteFakeCondition) {
			this.useAbsoluteFakeCondition = useAbsoluteFakeCondition;
			setPrepared(false);
		}

		HashMap<String, DynamicCondition> getDynamicCondtions() {
			if (dynamicCondtions == null) {
				dynamicCondtions = new HashMap<String, DynamicCondition>();
			}
			return dynamicCondtions;
		}

		void setDynamicCondtions(String key, DynamicCondition condition) {
			getDynamicCondtions().get(key).setNestedCondition(condition);
			setPrepared(false);
		}

		/**
		 * Clears every dynamic slot's content but keeps the keys, and marks the text for
		 * re-rendering.
		 */
		void resetDynamicCondtions() {
			for (DynamicCondition cond : getDynamicCondtions().values()) {
				cond.nestedCondition = null;
			}
			setPrepared(false);
		}

		void setSQLContext(SQL sqlContext) {
			getRoot().sqlContext = sqlContext;
		}

		SQL getSQLContext() {
			return getRoot().sqlContext;
		}

		/**
		 * Attaching to a parent re-registers this query's own dummy entities on the new root
		 * through useDummy and copies its dynamic conditions there, so both stay resolvable from
		 * the root.
		 */
		void setParent(Query parent) {
			this.parent = parent;
			Query root = getRoot();
			// 自身がルートの場合は処理なし
			if (root == this) {	return;	}

			for (Serializable key : entityToMeta.keySet()) {

				if (isEntityObject(key) && !isUsingEntity(key)) {
					// ルートに未登録のエンティティを登録する。
					useDummy(key);
				}
			}

			for (String name : getDynamicCondtions().keySet()) {
				root.getDynamicCondtions().put(name, dynamicCondtions.get(name));
			}
		}

		Query getParent() {
			return parent;
		}

		Query getRoot() {
			Query result;
			for (result = this; result.getParent() != null; result = result.getParent());
			return result;
		}

		/**
		 *
		 * @param object
		 * @return エンティティ（ダミー）オブジェクトとみなせる場合はtrueを返す。
		 */
		boolean isEntityObject(Serializable object) {
			// Anything not null, a String, Number, Token or registered field counts, so such an
			// object passed to from, into, alias or a join is registered as a dummy.
			if (object == null) {
				return false;
			} else if (object.getClass().isPrimitive()) {
				return false;// プリミティブはマッチしない
			} else if (object instanceof String) {
				return false;// 文字列はマッチしない
			} else if (object instanceof Number) {
				return false;// 数値はマッチしない
			} else if (object instanceof Query) {
				return false;// Queryはマッチしない
			} else if (object instanceof Token) {
				return false;// Tokenはマッチしない
			} else if (getRoot().entityFieldToColumn.containsKey(object)) {
				// Columnが登録されている場合はテーブルフィールドなのでマッチしない
				return false;
			} else {
				return true;
			}
		}

		/**
		 * A remote entity is named by its snapshot table, except while the remote SELECT itself is
		 * being written.
		 */
		String getTableOrAliasName(Serializable entity) {
			MetaData meta = getRoot().entityToMeta.get(entity);
			if (isRemote(meta.$$) && !onEditingRemoteSelectSQL) {
				return toTemporaryTableName(meta);
			} else {
				return meta.getTableOrAliasName();
			}
		}

		String getAlias(Serializable entity) {
			return getRoot().entityToMeta.get(entity).getAlias();
		}

		String getDBTableName(Serializable entity) {
			return getRoot().entityToMeta.get(entity).getDBTableName(true);
		}

		/**
		 * Searches this query's own entity map, not the root's, comparing DB table names without
		 * schema.
		 */
		public Serializable getDummy(String dbTableName) {
			for (Serializable entity : entityToMeta.keySet()) {
				MetaData meta = entityToMeta.get(entity);
				if (dbTableName.equals(meta.getDBTableName(false))) {
					return entity;
				}
			}
			return null;
		}

		public MetaData getMetaData(Serializable entity) {
			if (getRoot().entityToMeta.containsKey(entity)) {
				return getRoot().entityToMeta.get(entity);
			}
			return null;
		}

		boolean isUsingEntity(Serializable entity) {
			return getRoot().entityToMeta.containsKey(entity);
		}

		boolean isUsingField(Serializable field) {
			return getRoot().entityFieldToColumn.containsKey(field);
		}

		public Params getParams() {
			return getSQLContext().getParams();
		}

		Serializable fieldToEntity(Serializable value) {
			return getRoot().entityFieldToMeta.get(value).$$;
		}

		/**
		 * An array is remote only if every element is; a single object only if it is a registered
		 * entity mapped to a Remote in the context.
		 */
		boolean isRemote(Serializable object) {
			if (object.getClass().isArray()) {
				for (Serializable o : (Serializable[]) object) {
					if (!isRemote(o)) return false;
				}
				return true;

			} else if (getRoot().entityToMeta.containsKey(object)
							&& sqlContext != null
							&& sqlContext.entityToRemote != null
							&& sqlContext.entityToRemote.containsKey(object)) {
				return true;

			} else {
				return false;
			}
		}

		/**
		 * True when value is the entity itself, a field of that entity or an array of such, and
		 * the entity is mapped to a Remote.
		 */
		boolean isRemote(Serializable entity, Serializable value) {
			if (entity == value) {
				return isRemote(entity);

			} else if (value.getClass().isArray()) {
				for (Serializable o : (Serializable[]) value) {
					if (!isRemote(entity, o)) return false;
				}
				return true;

			} else if (getRoot().entityToMeta.containsKey(entity)
								&& isUsingField(value)
								&& getRoot().fieldToEntity(value) == entity
								&& sqlContext.entityToRemote != null
								&& sqlContext.entityToRemote.containsKey(entity)) {
				return true;

			} else {
				return false;
			}
		}

		/**
		 * Adds a parameter column typed from the value's class on first use, then sets the value;
		 * any failure is rethrown as RuntimeException.
		 */
		public Query param(String name, Serializable value) {
			try {
				if (getParams().indexOfColumn(name) == -1) {
					getParams().addColumn(name, Column.classToColtypeMap(value.getClass()));
				}
				getParams().setValue(name, value);
				return this;
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}

		/**
		 * One item per line, indented; the first item is preceded by a space and the rest by a
		 * comma, so a and b become " a" and ",b".
		 */
		protected void writeList(List<String> list, StringBuilder builder) {
			int i = 0;
			for (String s : list) {
				builder.append(indent() + (i == 0 ? " " : ",") + s + "\n");
				i++;
			}
		}

		@Override
		public String toString() {
			return createSQL();
		}

		public void systemOut() {
			System.out.println(createSQL());
		}

		<E extends Serializable> E useDummy(E entity) {
			return useDummy(entity, null);
		}

		<E extends Serializable> E useDummy(E entity, String alias) {
			return setupDummy(entity, alias);
		}

		/**
		 * Builds metadata, fills dummy values, picks a unique alias and records the entity and
		 * each field value in the root maps. With no alias the DB table name is used: a second
		 * dummy of ORDERS gets ORDERS1, a third ORDERS2. The alias is set on the metadata only
		 * when it differs from the table name.
		 */
		private <E extends Serializable> E setupDummy(E entity, String alias) {
			try {

				MetaData<E> meta;
				if (entity instanceof ITableDef) {
					meta = (MetaData<E>) ((ITableDef) entity).createMetaData();
				} else {
					meta = new MetaData<E>(entity);
				}
				meta.fillDummyValue(entity);

				if (alias == null || "".equals(alias)) {
					String tableName = meta.getDBTableName(false);
					alias = tableName;
				}

				String aname = alias;
				int i = 1;
				while (getRoot().nameList.contains(aname)) {
					aname = alias + String.valueOf(i++);
				}
				if (!aname.equals(alias)) {
					meta.setAlias(aname);
				}

				getRoot().nameList.add(aname);
				getRoot().entityToMeta.put(entity, meta);

				Serializable dummy = null;
				// Each column's dummy value, read back from the entity, becomes the key that later
				// identifies that column.
				for (Column col : meta.getColumns()) {
					dummy = col.getEntityValue(entity);
					getRoot().entityFieldToColumn.put(dummy, col);
					getRoot().entityFieldToMeta.put(dummy, meta);
				}

				return entity;
			} catch (Exception x) {
				throw new RuntimeException(x);
			}
		}

		private void addParameter(String name, Class type) {
			Column.Type colType = Column.classToColtypeMap(type);
			addParameter(name, colType);
		}

		/**
		 * A column is added only when absent, so the first type registered for a name is kept.
		 */
		private void addParameter(String name, Column.Type colType) {
			try {
				if (getParams().indexOfColumn(name) == -1) {
					getParams().addColumn(name, colType);
				}
			} catch (DataException e) {
				throw new RuntimeException(e);
			}
		}

		/**
		 * Unlike the Token version, a registered entity is not a parameter either, and the array
		 * case is not handled separately.
		 */
		@Override
		protected boolean isParameter(Serializable value) {
			if (value != null && (
					value instanceof BindParameter
				||  value instanceof String && ((String) value).startsWith(":")
				|| !isUsingField(value) && !isUsingEntity(value))
			) {
				return true;
			} else {
				return false;
			}
		}

		/**
		 * Central resolver for every token. A registered field becomes table.column, using the
		 * snapshot name for a remote entity. A BindParameter or ":name" string becomes a
		 * placeholder registered in Params. A literal inside a Condition or Comparer becomes a
		 * generated placeholder holding the value, and other literals are inlined. With
		 * nullParamNotify set and null inclusion off, a missing or null parameter throws
		 * NullParameterNotifycation.
		 */
		public String getColumnOrParameterName(Token token, Serializable value, boolean nullParamNotify) throws NullParameterNotifycation {
			try {
				if (value != null && isUsingField(value)) {
					MetaData meta = getRoot().entityFieldToMeta.get(value);
					return (onEditingRemoteSelectSQL || !isRemote(meta.$$) ? getTableOrAliasName(meta.$$) : toTemporaryTableName(meta))
								+ "."
								+ getRoot().entityFieldToColumn.get(value).getDBColumnName();

				} else if (value instanceof BindParameter) {
					BindParameter p = (BindParameter) value;
					if (p.name.length() == 0
							|| Character
									.isDigit(p.name.charAt(0))) {
						throw new RuntimeException(
								"invalid parameter name[" + p.name + "], first character must not be a digit.");
					}

					// The check runs before the column is added, so a parameter never set counts
					// as null.
					if (!includeNullParamCondition && nullParamNotify && (getParams().indexOfColumn(p.name) == -1 || getParams().isNull(p.name))) {
						throw new NullParameterNotifycation();
					}

					addParameter(p.name, token.getType());
					return ":" + p.name;

				} else if (value instanceof String && ((String) value).startsWith(":")) {
					String pname = ((String) value).substring(1);
					if (!includeNullParamCondition && nullParamNotify && (getParams().indexOfColumn(pname) == -1 || getParams().isNull(pname))) {
						throw new NullParameterNotifycation();
					}

					addParameter(pname, token.getType());
					return (String) value;

				} else if (value != null) {
					if (token instanceof Condition || token instanceof Comparer) {
						// The generated parameter is named after the token's hashCode and the
						// value's identity, so each value of an IN or BETWEEN gets its own
						// placeholder, e.g. ":12345_678". Its value is converted to the type
						// reported by the token.
						String name = String.valueOf(token.hashCode()) + "_" + System.identityHashCode(value);
						if (getParams().indexOfColumn(name) < 0) {
							addParameter(name, token.getType());
						}
						getParams().setValue(name, Column.lenientConvertNumber(value, token.getType()));
						return ":" + name;
					} else {
						if (value instanceof String) {
							return quote(value.toString());
						} else if (value instanceof Date) {
							// A java.util.Date is written as timestamp text; the java.sql types
							// already print as SQL date, time and timestamp text.
							return quote(value.getClass() == Date.class ? new java.sql.Timestamp(((Date) value).getTime()).toString() : value.toString());
						} else if (value instanceof Number) {
							return value.toString();
						}
						// Other objects are inlined as quoted JSON text, serialised with the
						// query's minimize flag.
						return quote(LSJson.serialize(value, false, minimize));
					}

				} else {
					// A null literal is written as the SQL word null unless omission is requested.
					if (!includeNullParamCondition && nullParamNotify) {
						throw new NullParameterNotifycation();
					}
					return "null";
				}

			} catch (NullParameterNotifycation n) {
				throw n;
			} catch (Exception e) { throw new RuntimeException(e); }
		}

		/**
		 * Doubles each single quote inside the value, so it's becomes 'it''s'.
		 */
		private String quote(String value) {
			return "'" + value.replaceAll("\\'", "''") + "'";
		}

		public Column getColumn(Serializable value) {
			return getRoot().entityFieldToColumn.get(value);
		}

		public String getColumnName(Serializable value) {
			if (value != null && isUsingField(value)) {
				return getRoot().entityFieldToColumn.get(value).getDBColumnName();
			} else {
				throw new RuntimeException("invalid value : " + value);
			}
		}

		String createSQL(int level) {
			this.level = level;
			return createSQL();
		}

		String indent() {
			return space(level * 2);
		}

		/**
		 * Renders again when nothing is cached or nulls are to be omitted, so parameter values set
		 * after preparing take effect. With nulls included, the text cached by prepare() is
		 * reused.
		 */
		public String getSQL(boolean includeNullParamCondition) {
			if (!isPrepared() || !includeNullParamCondition)
				_prepare(includeNullParamCondition);
			return sql;
		}

		private boolean isJSONObject(Column col) {
			if (col.getType() != null && col.getType().equals(Column.Type.JSONOBJECT)) {
				return true;
			}
			return false;
		}

		/**
		 * Parameters are rebuilt on each render. Values of writable, non-null parameters whose
		 * names do not start with a digit are saved, and every column is cleared. When nulls are
		 * omitted the saved values are put back, so rendering can see which parameters are set.
		 * After createSQL has registered the parameters the text uses, the saved values are copied
		 * into those columns again, JSON-object values first.
		 */
		void _prepare(boolean includeNullParamCondition) {
			try {
				HashMap<String , Serializable> temp1 = new HashMap<String , Serializable>();
				HashMap<String , Serializable> temp2 = new HashMap<String , Serializable>();
				// SQL文生成前に
				// ReadOnlyフラグのカラムと
				// 英字始まりではないプレースホルダを除く

				for (String name : getParams().names()) {
					if (!getParams().getColumn(name).isReadOnly()
							&& !Character.isDigit(name.charAt(0))
							&& getParams().getValue(name) != null) {
						if (isJSONObject(getParams().getColumn(name))) {
							temp1.put(name, getParams().getValue(name));
						} else {
							temp2.put(name, getParams().getValue(name));
						}
					}
				}

				getParams().clearColumns();

				if (!includeNullParamCondition) {
					// nullパラメータをSQL文に含めない場合に
					// ReadOnlyカラムと
					// 英字始まりではないプレースホルダと
					// Null項目を除かれた
					// SQL文生成用の値リストを元に戻す
					for (String name : temp1.keySet()) {
						getParams().setValue(name, temp1.get(name));
					}
					for (String name : temp2.keySet()) {
						getParams().setValue(name, temp2.get(name));
					}
				}

				// Rendering reads this flag; the finally block turns it off again even when
				// rendering fails.
				this.includeNullParamCondition = includeNullParamCondition;

				sql = createSQL();

				for (String name : getParams().names()) {
					if (!getParams().getColumn(name).isReadOnly() && temp1.containsKey(name)) {
						getParams().setValue(name, temp1.get(name));
					}
				}
				for (String name : getParams().names()) {
					if (!getParams().getColumn(name).isReadOnly() && temp2.containsKey(name)) {
						getParams().setValue(name, temp2.get(name));
					}
				}

				prepared = true;
			} catch (Exception x) {
				throw new RuntimeException(x);
			} finally {
				this.includeNullParamCondition = false;
			}
		}

		public abstract String createSQL();

		abstract int execute(Connection conn,boolean pendingCommit, boolean reuseStatement) throws DataException;

		public boolean isPrepared() {
			return prepared;
		}

		public void setPrepared(boolean prepared) {
			this.prepared = prepared;
		}

		String getTableAsAliasOrTemporaryName(Serializable dummy) {
			MetaData<?> meta = getRoot().entityToMeta.get(dummy);
			return getTableAsAliasOrTemporaryName(meta);
		}

		String getTableAsAliasOrTemporaryName(MetaData<?> meta) {
			if (isRemote(meta.$$) && !onEditingRemoteSelectSQL) {
				return toTemporaryTableName(meta);
			} else {
				return meta.getTableAsAlias(serverType);
			}
		}

		/**
		 * The name is T, this query's hash code in upper-case hex, an underscore, then the alias
		 * or DB table name; hash 1a2b and alias ORDERS give T1A2B_ORDERS. It depends on the query
		 * object, so creating, querying and dropping the snapshot must use the same query.
		 */
		public String toTemporaryTableName(MetaData<?> meta) {
			return "T" + Integer.toHexString(this.hashCode()).toUpperCase() + "_" + (meta.hasAlias() ? meta.getAlias() : meta.getDBTableName(false));
		}
	}

	/**
	 * SELECT statement: columns, FROM items, joins, WHERE chain, grouping, ordering and an
	 * optional UNION or MINUS branch, each setter resetting the prepared flag.
	 */
	public static class Select extends Query {

		protected Serializable[]		values			= new Serializable[] {};
		protected Serializable[]		tables			= new Serializable[] {};
		protected Serializable			into			= null;
		protected Serializable			alias			= null;
		ArrayList<Join>		join			= new ArrayList<Join>();

		protected Serializable[]		orderBy			= new Serializable[] {};
		protected Serializable[]		groupBy		= new Serializable[] {};
		/**
		 * Next branch of a UNION, UNION ALL or MINUS chain; its unionType picks the keyword
		 * written before it.
		 */
		protected Select				unionSelect		= null;
		protected UnionType				unionType		= UnionType.NONE;

		protected Condition				where			= null;


		Select() {
			super();
		}

		Select(Serializable... values) {
			super();
			values(values);
		}

		/**
		 * Select columns are parented to this one, and Token columns are replaced by their chain
		 * heads bound to this query; the array passed in is modified in place.
		 */
		public Select values(Serializable... values) {

			setPrepared(false);

			this.values = values;

			int i = 0;
			for (Serializable c : values) {
				if (c instanceof Select) {
					((Select) c).setParent(this);
				} else if (c instanceof Token) {
					Token t = ((Token) c).getFirst();
					t.setQuery(this);
					this.values[i] = t;
				}
				i++;
			}
			return this;
		}

		/**
		 * 自身の検索結果の格納先を指定します。<br>
		 * エンティティ、EntityListを引数に与えることができます。<br>
		 * EntityListが指定された場合は保持されているテーブルのエンティティを使用します。
		 *
		 * @param table
		 */
		public Select into(Serializable table) {
			setPrepared(false);

			Serializable entity = null;
			// For an EntityList the table's dummy is registered, while into keeps the list itself.
			if (table instanceof EntityList) {
				EntityList eList = (EntityList) table;
				entity = eList.getTable().$$;
			} else {
				entity = table;
			}

			if (isEntityObject(entity) && !isUsingEntity(entity)) {
				useDummy(entity);
			}

			this.into = table;
			return this;
		}

		public Select alias(Serializable alias) {
			setPrepared(false);
			if (isEntityObject(alias) && !isUsingEntity(alias)) {
				useDummy(alias);
			}
			this.alias = alias;
			return this;
		}

		/**
		 * The first alias found along this select and its union branches wins; only an alias that
		 * is a registered entity yields a name.
		 */
		String getAliasName() {
			Serializable result=null;
			for(Select sel = this;sel != null;sel = sel.unionSelect){
				if(result == null && sel.alias != null){
					result = sel.alias;
				}
			}

			if(result != null && isUsingEntity(result)){
				return getTableOrAliasName(result);
			} else {
				return null;
			}
		}

		/**
		 * Subselects are stored as their root and parented to this select, token chains by their
		 * heads, and unregistered dummy entities are registered. Strings are kept and written as
		 * raw SQL.
		 */
		public Select from(Serializable... tables) {
			setPrepared(false);
				this.tables = tables;
				int i = 0;

				for (Serializable t : tables) {
					if (t instanceof Select) {
						this.tables[i] = ((Select) t).getRoot();
						((Select) this.tables[i]).setParent(this);
					} else if (t instanceof Token) {
						Token e = ((Token) t).getFirst();
						e.setQuery(this);
						this.tables[i] = e;
					} else if (isEntityObject(t) && !isUsingEntity(t)) {
						useDummy(t);
					}
					i++;
				}

			return this;
		}

		public Condition<Select> where(Condition nestedCondition) {
			setPrepared(false);
			where = new Condition(this, null, nestedCondition);
			return new Condition(this, where);
		}

		/**
		 * The wrapper's NOT conjunction and negative flag make the whole nested chain render
		 * inside NOT (...).
		 */
		public Condition<Select> whereNot(Condition nestedCondition) {
			setPrepared(false);
			where = new Condition(this, null, nestedCondition);
			where.conjunction = "NOT";
			where.negative = true;
			return new Condition(this, where);
		}

		public Comparer<Select, ?> where(Serializable object) {
			setPrepared(false);
			where = new Condition(this, null);
			return where.$if(object);
		}

		public Comparer<Select, ?> whereNot(Serializable object) {
			setPrepared(false);
			where = new Condition(this, null);
			return where.$not(object);
		}

		public Condition<Select> whereEvaluateNonNulls(Condition nestedCondition) {
			setPrepared(false);
			where = new Condition(this, null, nestedCondition);
			where.setEvaluateNonNulls(true);
			return new Condition(this, where);
		}

		public Comparer<Select, ?> whereEvaluateNonNulls(Serializable object) {
			setPrepared(false);
			where = new Condition(this, null);
			where.setEvaluateNonNulls(true);
			return where.$if(object);
		}

		public Condition<Select> whereDynamicCondition(String key) {
			setPrepared(false);
			where = new DynamicCondition(this, null, key);
			return new Condition(this, where);
		}

		/**
		 * Picks the entity a select maps to: the INTO entity if asked for and registered, else the
		 * single entity all field columns belong to, else the single FROM entity, else INTO when
		 * FROM has none. Two candidates with no usable INTO raise "Please specify the entity by
		 * INTO."
		 */
		public MetaData getPrimaryEntity(boolean includeIntoEntity) {
			if (includeIntoEntity
					&& into != null
					&& isEntityObject(into)
					&& isUsingEntity(into)) {
				return getRoot().entityToMeta.get(into);
			}

			ArrayList<MetaData> list;
			list = new ArrayList<MetaData>();
			for (Serializable c : values) {
				if (getRoot().entityFieldToMeta.containsKey(c)) {
					MetaData e = getRoot().entityFieldToMeta.get(c);
					if (!list.contains(e)) {
						list.add(e);
					}
				}
			}

			if (list.size() == 1) {
				return list.get(0);
			}

			list.clear();
			for (Serializable t : tables) {
				if (isEntityObject(t) && isUsingEntity(t)) {
					MetaData e = getRoot().entityToMeta.get(t);
					if (!list.contains(e)) {
						list.add(e);
					}
				}
			}

			if (list.size() == 0
					&& into != null
					&& isEntityObject(into)
					&& isUsingEntity(into)) {
				return getRoot().entityToMeta.get(into);
			}
			if (list.size() == 1) {
				return list.get(0);
			}

			throw new RuntimeException(
					"Please specify the entity by INTO.");
		}

		public Join innerJoin(Serializable table) {
			return addJoin("INNER", table, null);
		}

		public Join leftOuterJoin(Serializable table) {
			return addJoin("LEFT OUTER", table, null);
		}

		public Join rightOuterJoin(Serializable table) {
			return addJoin("RIGHT OUTER", table, null);
		}

		/**
		 * The Join is built with this select as its query; its ON chain comes from calling on() on
		 * the result.
		 */
		protected Join addJoin(String option, Serializable table, Condition condition) {
			setPrepared(false);
			if (isEntityObject(table) && !isUsingEntity(table)) {
				useDummy(table);
			}
			Join j = new Join(this, option, table, condition);
			join.add(j);
			return j;
		}

		/**
		 * Copies into a new array, storing token chains by their head. Plain values are kept and
		 * later written only if they are registered fields.
		 */
		public Select orderBy(Serializable... orderBy) {
			setPrepared(false);
			this.orderBy = new Serializable[orderBy.length];

			int i = 0;
			for (Serializable order : orderBy) {
				if (order instanceof Token) {
					Token o = ((Token) order).getFirst();
					o.setQuery(this);
					this.orderBy[i] = o;

				} else {
					this.orderBy[i] = order;
				}
				i++;
			}

			return this;
		}

		public Select groupBy(Serializable... groupBy) {
			setPrepared(false);
			this.groupBy = new Serializable[groupBy.length];

			int i = 0;
			for (Serializable group : groupBy) {
				if (group instanceof Token) {
					Token o = ((Token) group).getFirst();
					o.setQuery(this);
					this.groupBy[i] = o;

				} else {
					this.groupBy[i] = group;
				}
				i++;
			}

			return this;
		}

		/**
		 * Returns the new branch, so further calls such as from and where apply to it; another
		 * call on the same select replaces the branch.
		 */
		public Select unionSelect(Serializable... columns) {
			setPrepared(false);
			unionSelect = new Select(columns);
			unionSelect.unionType = UnionType.DEFAULT;
			unionSelect.setParent(this);
			return unionSelect;
		}

		public Select unionAllSelect(Serializable... columns) {
			setPrepared(false);
			unionSelect = new Select(columns);
			unionSelect.unionType = UnionType.ALL;
			unionSelect.setParent(this);
			return unionSelect;
		}

		public Select minusSelect(Serializable... columns) {
			setPrepared(false);
			unionSelect = new Select(columns);
			unionSelect.unionType = UnionType.MINUS;
			unionSelect.setParent(this);
			return unionSelect;
		}

		/**
		 * For each remote table in FROM or a JOIN, builds SELECT * on its real table with the
		 * WHERE conditions that compare one of its fields with a parameter, so the remote side
		 * returns only rows the main query could match.
		 */
		public HashMap<ITableDef, String> getRemoteQueries() {
			HashMap<ITableDef, String> remoteQueries = new HashMap<ITableDef, String>();

			for (Serializable table : tables) {
				if(isRemote(table) && !remoteQueries.containsKey(table)){
					remoteQueries.put((ITableDef) table,(String) null);
				}
			}
			for(Join j : join){
				if(isRemote(j.table) && !remoteQueries.containsKey(j.table)){
					remoteQueries.put((ITableDef) j.table,(String) null);
				}
			}

			for (ITableDef remoteTable : remoteQueries.keySet()) {
				StringBuilder buff = new StringBuilder();
				onEditingRemoteSelectSQL = true;
				try {
					buff.append("SELECT * FROM ");
					buff.append(entityToMeta.get(remoteTable).getDBTableName(true));

					getExportableConditions(where, remoteTable, buff, true);

					remoteQueries.put(remoteTable, buff.toString());
				} finally {
					onEditingRemoteSelectSQL = false;
				}
			}

			return remoteQueries;
		}

		/**
		 * Drops the snapshot table of every remote entity in the context; an LSSQLException from
		 * the DROP is ignored.
		 */
		public void dropRemoteSnapshot(Connection conn) throws DataException {
			if (sqlContext.entityToRemote == null) {
				return;
			}

			for (Object object : sqlContext.entityToRemote.keySet()) {
				ITableDef remoteTable = (ITableDef) object;
				String dropSql = "DROP TABLE " + toTemporaryTableName(entityToMeta.get(remoteTable));
				UpdateSQL update = new UpdateSQL();
				update.setConnection(conn);
				update.setSQL(dropSql);
				try {
					update.executeUpdate(true, false);
				} catch (LSSQLException x) {
					// 無視
				}
			}
		}

		/**
		 * Must run before the main select, whose text names the snapshot tables. For each remote
		 * table it creates a table on conn shaped like the entity and named by
		 * toTemporaryTableName. Rows are then read from the remote connection with the exported
		 * query and inserted by marking each row CREATED and resolving. A failing CREATE is
		 * ignored.
		 */
		public void createRemoteSnapshot(Connection	conn) throws DataException {
			if (sqlContext.idToRemote == null) {
				return;
			}

			if (sqlContext.idToRemote.size() > 0) {

				HashMap<ITableDef, String> remoteQueries = getRemoteQueries();
				ArrayList<Table<?>> tempTables = new ArrayList<Table<?>>();

				for (ITableDef remoteEntity : remoteQueries.keySet()) {
					Remote remote = (Remote) sqlContext.entityToRemote.get(remoteEntity);
					if (remote == null) {
						throw new DataException("Remote object does not exist.");
					}
					Connection remoteConn = remote.getConnection();
					if (remoteConn == null) {
						throw new DataException("Remote Database Connection does not exist.");
					}

					// An LSJsonConnection is taken as LSJSON; any other connection is classified
					// by its database product name.
					SQLServerType type = null;
					if (remoteConn instanceof LSJsonConnection) {
						type = SQLServerType.LSJSON;
					} else {
						try {
							type = SQLServerType.checkSQLServerType(remoteConn.getMetaData().getDatabaseProductName());
						} catch (SQLException e) {
							throw new DataException(e);
						}
					}

					MetaData<?> meta = remoteEntity.createMetaData();
					meta.setDBSchema(null);
					meta.setDBTableName(toTemporaryTableName(entityToMeta.get(remoteEntity)));

					String option;
					// Oracle gets TEMPORARY in the CREATE statement and every other server MEMORY.
					switch (type) {
						case ORACLE:
							option = "TEMPORARY";
							break;

						default:
							option = "MEMORY";
							break;
					}
					String createTempSql = meta.toCreateTableSQL(false, option);
					UpdateSQL update = new UpdateSQL();
					update.setConnection(conn);
					update.setSQL(createTempSql);
					try {
						update.executeUpdate(true, false);
					} catch(LSSQLException x) {
						// 無視
					}

					// 一時テーブルの作成処理ここまで

					String selectRemoteSql = remoteQueries.get(remoteEntity);
					Class entityType = remoteEntity.getClass();
					Table<?> temp = new Table();
					try {
						temp.setEntityType(entityType);
					} catch (Exception e) {
						throw new DataException(e);
					}
					ISQLDataProvider provider = getSQLContext().getProvider(remoteConn);
					temp.setDataProvider(provider);
					provider.setConnection(remoteConn);
					provider.setSQL(selectRemoteSql);

					ISQLDataResolver resolver = getSQLContext().getResolver(conn);
					resolver.setTargetDBTable(meta.getDBTableName(false));
					try {
						// The temporary table has no schema of its own, so it lies in the
						// connection's current schema.
						resolver.setTargetDBSchema(conn.getSchema());
					} catch (SQLException e) {
						throw new DataException(e);
					}
					resolver.setConnection(conn);
					temp.setDataResolver(resolver);

					tempTables.add(temp);
				}

				// Tables are filled only after every snapshot table is created; the main query's
				// parameters are copied in so the exported conditions bind.
				for (Table<?> temp : tempTables) {
					temp.getParams().copyValues(getParams());
					temp.activate();
					for (Row<?> r : temp.visibleRows()) {
						r.setStatus(Row.Status.CREATED);
					}
					temp.resolveChanges();
				}
			}
		}

		private boolean getExportableConditions(Condition<?> cond, Serializable remoteTable, StringBuilder buff, boolean init) {

			// Only conditions comparing a field of the remote table with a parameter are exported.
			// They are joined with AND, and withoutConjunction is forced only while each is
			// written. A chain with an OR, or a negated nested chain, narrows nothing that the
			// snapshot may drop, so none of its conditions is exported. The returned init tells
			// whether WHERE is still to be written.
			for (Token t = cond; t != null; t = t.getNext()) {
				if (t instanceof Condition && ((Condition) t).conjunction != null && ((Condition) t).conjunction.startsWith("OR")) {
					return init;
				}
			}
			while (cond != null) {
				// Nested chains are searched with the same init, so a single WHERE is written
				// across all levels.
				if (cond.nestedCondition != null) {
					if (!cond.isNegative()) {
						init = getExportableConditions(cond.nestedCondition, remoteTable, buff, init);
					}

				} else if (cond.isExportable(remoteTable)) {

					// withoutConjunction is forced because this method writes the separators, then
					// restored since the main query renders the same token.
					boolean b = cond.withoutConjunction;
					cond.withoutConjunction = true;
					if (init) {
						buff.append(" WHERE ");
						init = false;
					} else {
						buff.append(" AND ");
					}

					buff.append(cond.toString());
					// The Comparer after the exported condition supplies the operator and operand.
					buff.append(cond.getNext().toString());

					cond.withoutConjunction = b;
				}

				// 次の条件に移る。
				Token t;
				// Skips Comparers and other tokens to reach the next Condition, or ends the loop.
				for (t = cond.getNext(); t != null && !(t instanceof Condition); t = t.getNext());
				cond = (Condition) t;
			}
			return init;
		}

		@Override
		public String createSQL() {

			// Lists are built before anything is written, because building them registers
			// parameters and may set into. Output order is columns, FROM, joins, WHERE, GROUP BY,
			// ORDER BY, then the union branch at the same level.
			ArrayList<String> fromList = getFromList();
			ArrayList<String> joinList = getJoinList();
			ArrayList<String> colList = getCoulmnList();
			ArrayList<String> orderList = getOrderByList();
			ArrayList<String> groupList = getGroupByList();

			StringBuilder s = new StringBuilder();

			s.append("SELECT");

			if (values.length == 0) {
				s.append(" * ");
			} else {
				s.append("\n");
			}

			writeList(colList, s);

			if (values.length > 0) {
				s.append(indent());
			}

			if (fromList.size() > 0) {
				s.append("FROM\n");
				writeList(fromList, s);
			}

			if (joinList.size() > 0) {
				for (String join : joinList) {
					s.append(" ");
					s.append(indent());
					s.append(join);
					s.append("\n");
				}
			}

			StringBuilder w = new StringBuilder();
			if (isUseAbsoluteFakeCondition()) {
				// 完全な疑似条件の場合はnullのnull判定を行う条件をwhere句に作成
				if (where != null) {
					where.writeSQL(w);
				}
				// No where, or one that writes nothing such as an unset dynamic condition, adds no
				// empty parentheses.
				if ("".equals(w.toString().trim())) {
					s.append(indent() + "WHERE NULL IS NOT NULL\n");
				} else {
					s.append(indent() + "WHERE NULL IS NOT NULL" + " AND (\n");
					s.append(indent() + " ");
					s.append(w.toString());
					s.append("\n");
					s.append(")\n");
				}
			} else if (where != null) {
				where.writeSQL(w);
				// The WHERE keyword is written only when the chain renders text, so omitting every
				// null condition leaves no empty WHERE.
				if (!"".equals(w.toString().trim())) {
					s.append(indent() + "WHERE\n");
					s.append(indent() + " ");
					s.append(w.toString());
					s.append("\n");
				}
			}

			if (groupList.size() > 0) {
				s.append(indent() + "GROUP BY\n");
				writeList(groupList, s);
			}

			if (orderList.size() > 0) {
				s.append(indent() + "ORDER BY\n");
				writeList(orderList, s);
			}

			if (unionSelect != null) {
				switch (unionSelect.unionType) {
					case DEFAULT:
						s.append(indent() + "UNION\n" + indent());
						break;
					case ALL:
						s.append(indent() + "UNION ALL\n" + indent());
						break;
					case MINUS:
						s.append(indent() + "MINUS\n" + indent());
						break;
					default:
						break;
				}
				s.append(unionSelect.createSQL(level));
			}

			return s.toString();
		}

		public <T extends Serializable> List<T> execute(Connection conn) throws DataException {
			return execute(conn,
					(T[]) getSQLContext().typeParam,
					getSQLContext().getParams());
		}

		/**
		 * 検索結果を EntityList で返します。
		 */
		<T extends Serializable> List<T> execute(Connection conn, T[] typeParams, Params additionalParams) throws DataException {
			return new EntityList(getTable(conn, typeParams, additionalParams));
		}

		<T extends Serializable> Table<T> getTable(Connection conn, T[] typeParams, Params additionalParams) throws DataException {
			Table<T> tableResult = new Table<T>(typeParams);
			ISQLDataProvider provider = getSQLContext().getProvider(conn);
			tableResult.setDataProvider(provider);
			provider.setConnection(conn);
			provider.setSQL(getSQL(false));
			tableResult.getParams().copyValues(getParams());
			tableResult.activate();
			return tableResult;
		}

		@Override
		int execute(Connection conn, boolean pendingCommit, boolean reuseStatement) throws DataException {
			// Returns 0 without using the connection; rows are fetched through execute(Connection)
			// or getTable.
			return 0;
		}


		/**
		 * Detects the server type from the product name before preparing; serverType is passed on
		 * when aliased table names are written.
		 */
		public Select prepare(Connection conn) {
			try {
				serverType = SQLServerType.checkSQLServerType(conn.getMetaData().getDatabaseProductName());
			} catch (SQLException e) {
				throw new RuntimeException(e);
			}
			return prepare();
		}

		public Select prepare() {
			_prepare(true);
			return this;
		}

		public Select prepare(boolean includeNullParamCondition) {
			_prepare(includeNullParamCondition);
			return this;
		}


		/**
		 * A registered entity writes alias.*. A subselect column is written in parentheses
		 * followed by the column name of its into field. An Expression whose source is an entity
		 * writes alias.* and makes dest the INTO target, requiring an entity or EntityList. Other
		 * values resolve without null checks.
		 */
		ArrayList<String> getCoulmnList() {

			ArrayList<String> colList = new ArrayList<String>();
			for (Serializable col : values) {
				if (getRoot().entityToMeta.containsKey(col)) {
					colList.add(indent() + getRoot().entityToMeta.get(col).getTableOrAliasName() + ".*");

				} else if (col instanceof Select) {
					Select sel = (Select) col;
					sel.setParent(this);
					colList.add(indent() + "(" + sel.createSQL(level + 1) + ") " + getColumnName(sel.into));

				} else if (col instanceof Expression) {

					Expression exp;
					exp = (Expression) col;
					if (isUsingEntity(exp.source)) {
						if (isEntityObject(exp.dest) || exp.dest instanceof EntityList) {
							colList.add(indent() + getRoot().entityToMeta.get(exp.source).getTableOrAliasName() + ".*");
							into(exp.dest);
						} else {
							throw new RuntimeException("Please specify the entity.");
						}
					} else {
						exp.setQuery(this);
						StringBuilder s = new StringBuilder();
						exp.writeSQL(s);
						colList.add(indent() + s.toString());
					}

				} else {
					try {
						colList.add(indent() + getColumnOrParameterName(this, col, false));
					} catch (NullParameterNotifycation e) {
						// 無視
					}
				}
			}
			return colList;
		}

		/**
		 * A subselect in FROM is one level deeper and named by its alias or else its primary
		 * entity. With no FROM items, the primary entity including INTO is used, so a select on
		 * a.x with into(a) needs no from.
		 */
		ArrayList<String> getFromList() {

			ArrayList<String> fromList = new ArrayList<String>();

			for (Serializable table : tables) {
				if (getRoot().entityToMeta.containsKey(table)) {
					fromList.add(indent() + getTableAsAliasOrTemporaryName(table));
				} else if (table instanceof Select) {

					Select sel = (Select) table;
					sel.setParent(this);
					sel.level = this.level + 1;

					String alias = sel.getAliasName();
					fromList.add(indent() + "(" + ((Select) table).createSQL() + ") AS "
										+ (alias != null ? alias
										:  sel.getPrimaryEntity(true).getTableOrAliasName()));
				} else if (table instanceof String) {
					fromList.add(indent() + (String) table);
				} else {
					throw new RuntimeException("invalid description [from]:" + table.toString());
				}
			}

			// from句の指定がない場合は主エンティティを使用する。
			if (fromList.size() == 0) {
				fromList.add(getTableAsAliasOrTemporaryName(getPrimaryEntity(true)));
			}
			return fromList;
		}

		ArrayList<String> getJoinList() {

			ArrayList<String> joinList = new ArrayList<String>();
			for (Join j : join) {
				joinList.add(j.toString());
			}

			return joinList;
		}

		/**
		 * An Expression head must be ASC or DESC, else a RuntimeException; plain values that are
		 * not registered fields are skipped.
		 */
		ArrayList<String> getOrderByList() {

			ArrayList<String> orderByList = new ArrayList<String>();
			for (Serializable order : orderBy) {
				if (order instanceof Expression) {
					if (!((Expression) order).expressionType.equals(Expression.Type.ASCENDING)
							&& !((Expression) order).expressionType.equals(Expression.Type.DESCENDING)) {
						throw new RuntimeException("orderByが不正です。");
					}
					StringBuilder s = new StringBuilder();
					((Expression) order).writeSQL(s);
					orderByList.add(indent() + s.toString());
				} else if (isUsingField(order)) {
					try {
						orderByList.add(indent() + getColumnOrParameterName(this, order, false));
					} catch (NullParameterNotifycation e) {
						// 無視
					}
				}
			}
			return orderByList;
		}

		ArrayList<String> getGroupByList() {

			ArrayList<String> groupByList = new ArrayList<String>();
			for (Serializable group : groupBy) {
				if (group instanceof Expression) {
					StringBuilder s = new StringBuilder();
					((Expression) group).writeSQL(s);
					groupByList.add(indent() + s.toString());
				} else if (isUsingField(group)) {
					try {
						groupByList.add(indent() + getColumnOrParameterName(this, group, false));
					} catch (NullParameterNotifycation e) {
						// 無視
					}
				}
			}
			return groupByList;
		}

		/**
		 * Union branches are re-parented to this select, so their entities also reach the new
		 * root.
		 */
		@Override
		void setParent(Query parent) {
			super.setParent(parent);
			if (unionSelect != null) {
				unionSelect.setParent(this);
			}
		}
	}

	/**
	 * SQL文に ( ) が必要な入れ子の結合
	 */
	public static class NestedJoin extends Select {

		/**
		 * Join chain started from an Expression: its single FROM item is written first, then each
		 * join on its own line, inside the parentheses written by the outer Join.
		 */
		public NestedJoin(Serializable table) {
			from(table);
		}

		public void writeSQL(StringBuilder builder, int level) {

			this.level = level;
			builder.append(getFromList().get(0) + "\n");
			for (Join j : join) {
				builder.append(indent() + " " + j.toString() + "\n");
			}
		}
	}

	/**
	 * One JOIN clause held by a Select; toString writes the option, the joined table and the ON
	 * chain in parentheses, so on() must be called before rendering.
	 */
	public static class Join extends Token {

		private String	option;
		private Serializable				table;
		private Condition			on			= null;

		protected Join(Select select, String option, Serializable table, Condition condition) {
			super(select, null);
			this.option = option;
			this.table = table;
			if (condition != null) {
				on(condition);
			}
		}

		/**
		 * Binds the ON chain and re-parents a nested join, so its entities resolve against the new
		 * query.
		 */
		@Override
		protected void setQuery(Query parent) {
			if (on != null) {
				on.setQuery(parent);
			}
			if (table instanceof NestedJoin) {
				((NestedJoin) table).setParent(parent);
			}
			super.setQuery(parent);
		}

		public Comparer<Select, ?> on(Serializable object) {
			on = new Condition(getQuery(), null);
			return on.$if(object);
		}

		@Override
		public String toString() {
			StringBuilder s = new StringBuilder();
			s.append(option);
			s.append(" JOIN");
			if (table instanceof NestedJoin) {
				NestedJoin nestJoin = (NestedJoin) table;
				nestJoin.setParent(getQuery());
				s.append(" (\n");
				nestJoin.writeSQL(s, getQuery().level + 1);
				s.append(getQuery().indent() + " )");
			} else if (getQuery().isUsingEntity(table)) {
				s.append(" ");
				s.append(getQuery().getTableAsAliasOrTemporaryName(table));
			} else {
				s.append(" ");
				s.append(table.toString());
			}
			s.append(" ON (");
			on.writeSQL(s);
			s.append(")");
			return s.toString();
		}

	}

	/**
	 * Common base of INSERT, UPDATE and DELETE: registers the target entity as a dummy at
	 * construction and runs the rendered text through UpdateSQL.
	 */
	static abstract class UpdateQueryBase extends Query {

		Serializable entity = null;

		Expression[] expressions = {};

		UpdateSQL updateSQL = null;

		/**
		 * The target is registered first, so its table and every field resolve when expressions
		 * and conditions are written.
		 */
		UpdateQueryBase(Serializable entity) {
			useDummy(entity);
			this.entity = entity;
		}

		/**
		 * Uses getSQL(false), so conditions on null parameters are left out, then copies the
		 * parameter values. The UpdateSQL stays in the field only when reuseStatement is true.
		 */
		@Override
		public int execute(Connection conn, boolean pendingCommit, boolean reuseStatement) throws DataException {
			updateSQL = new UpdateSQL();
			updateSQL.setSQL(this.getSQL(false));
			updateSQL.copyValues(getParams());
			updateSQL.setConnection(conn);
			try {
				return updateSQL.executeUpdate(pendingCommit, reuseStatement);
			} finally {
				if(!reuseStatement){
					updateSQL = null;
				}
			}
		}

	}

	/**
	 * A connection implementing ISQLTableStorage supplies its own provider; any other gets a new
	 * SQLDataProviderImpl.
	 */
	public ISQLDataProvider getProvider(Connection conn) throws DataException {
		if (conn instanceof ISQLTableStorage) {
			return ((ISQLTableStorage) conn).getProvider();
		}

		return new SQLDataProviderImpl();
	}

	public ISQLDataResolver getResolver(Connection conn) throws DataException {
		if (conn instanceof ISQLTableStorage) {
			return ((ISQLTableStorage) conn).getResolver();
		}

		return new SQLDataResolverImpl();
	}

	public void selectCopyToTable(Connection selectConn, WebSQLTable<?> targetTable, Connection insertConn) throws DataException {
		// The target's provider and resolver are swapped in for the copy and restored afterwards.
		// Rows are marked CREATED and resolved, so they are written through insertConn first.
		ISQLDataProvider orgProvider = (ISQLDataProvider) targetTable.getDataProvider();
		ISQLDataResolver orgResolver = (ISQLDataResolver) targetTable.getDataResolver();

		ISQLDataProvider provider = getProvider(selectConn);
		targetTable.setDataProvider(provider);
		provider.setConnection(selectConn);
		provider.setSQL(getSQL());

		ISQLDataResolver resolver = getResolver(insertConn);
		// The insert target is the primary entity of the table's select, without preferring its
		// INTO entity.
		resolver.setTargetDBSchema(targetTable.getSQLSelect().getPrimaryEntity(false).getDBSchema());
		resolver.setTargetDBTable(targetTable.getSQLSelect().getPrimaryEntity(false).getDBTableName(false));
		resolver.setConnection(insertConn);

		targetTable.setDataResolver(resolver);
		targetTable.getParams().copyValues(getParams());
		targetTable.activate();

		for (Row<?> r : targetTable.visibleRows()) {
			r.setStatus(Row.Status.CREATED);
		}
		targetTable.resolveChanges();

		targetTable.setDataProvider(orgProvider);
		targetTable.setDataResolver(orgResolver);
	}

}
