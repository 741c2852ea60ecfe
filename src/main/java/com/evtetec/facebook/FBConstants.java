/*
 * String keys for fields such as id, name, like_info, like_count and source; kAlbumId and kId both
 * hold "id", and kCaption and kName both hold "name".
 */
package com.evtetec.facebook;

public class FBConstants
{
  public static final String kAlbumId = "id";
  public static final String kCaption = "name";
  public static final String kLikeInfo = "like_info";
  public static final String kNumberOfLikes = "like_count";
  public static final String kUserLikes = "user_likes";
  public static final String kSrcBig = "source";
  public static final String kId = "id";
  public static final String kName = "name";
}
