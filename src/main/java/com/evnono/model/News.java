/*
 * Carries one news article's fields, which are filled in from outside this class, and adds display
 * formatting to two of them.
 */
package com.evnono.model;

import com.evnono.util.CustomUtils;

public class News {
  public String author;
  public String title;
  public String date;
  public String summary;
  public String content;
  public String imageText;
  public String imageUrl;
  public int id;

  public String getTitle() {
    return title;
  }

  public String getSummary() {
    return summary;
  }

  public String getImageUrl() {
    return imageUrl;
  }

  public String getDate() {
    return date;
  }

  public String getAuthor() {
    // A null author gives an empty string; otherwise the name gets the 作者： prefix.
    return ((author == null) ? "" : "作者：" + author);
  }

  public String getImageText() {
    return imageText;
  }
  
  public String getContent() {
	// Content goes through CustomUtils.repalceEnter on every call instead of being stored in
	// transformed form.
	return CustomUtils.repalceEnter(content);
	}
  
}
