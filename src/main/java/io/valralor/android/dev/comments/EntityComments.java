/*
 * Gson target for the readComments result: a comment list and a can_write flag.
 */
package io.valralor.android.dev.comments;

import java.util.ArrayList;

public class EntityComments {

	public ArrayList<EntityComment> comments;
	public boolean can_write;
}
