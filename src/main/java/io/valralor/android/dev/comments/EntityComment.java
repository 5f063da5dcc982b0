/*
 * Holds one comment's fields as Gson fills them; the activity renders its texts, ids and vote
 * counts.
 */
package io.valralor.android.dev.comments;

/**
 * data holder object for comment entities
 * 
 */
public class EntityComment {
	public int userId;
	public int articleId;
	public int commentId;
	public int parentCommentId;
	public String avatar;
	public String body;
	public String dateTime;
	public String userName;
	public String subject;
	public int numPlus;
	public int numMinus;

}
