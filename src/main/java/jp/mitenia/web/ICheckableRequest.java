package jp.mitenia.web;

import javax.servlet.http.HttpServletRequest;

/**
 * Interface class which is applied to web requet object and has the function about request parameter
 * validation. A request check is executed by calling the ICheckableRequest.checkRequest
 * method.
 *
 */
public interface ICheckableRequest {
  /**
   * Check praamater's value.
   * 
   * @return true when request is collect
   */
  boolean checkRequest(HttpServletRequest request);

  /**
   * Return messages which explain request param are invalid.
   * 
   * @return Error message
   */
  String getErrorMessages();

  /**
   * Obtain defalt message.
   * 
   * @return default message
   */
  String getDefaultInformation();

  /**
   * Configure obejct name(Configure value)
   * 
   * @param c object name
   */
  void setName(String c);

  /**
   * Get object name(Configure value)
   * 
   * @return object name
   */
  String getName();

  /**
   * Getting loadscrpt.
   * 
   * @return loadscrpt
   */
  String getLoadscript();

}
