package jp.mitenia.web;

import java.io.Serializable;

/**
 * An interface for a client of a dialog.
 * 
 */
public interface IDialogClient {
  /**
   * Returns a dialog data.
   * 
   * @param d specifies a dialog
   * @return data of this dialog obtained from the client
   */
  Serializable getDialogClientData(DefaultDialog<?> d);

  /**
   * Evaluates the result indicated with the specified button.
   * 
   * @param d specifies a dialog
   * @param result specifies the pressed button
   * @param clientData specifies the client data of the dialog
   * @return evaluation result
   */
  String evaluateDialogResult(DefaultDialog<?> d, DefaultDialog.Button result, Serializable clientData) throws Error, Confirm;

  class Error extends Exception {
    public Error(String message) {
      super(message);
    }
  }// class

  class Confirm extends Exception {
    public Confirm(String message) {
      super(message);
    }
  }// class
}
