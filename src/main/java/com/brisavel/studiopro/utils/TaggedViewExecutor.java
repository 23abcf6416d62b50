/*
 * Walks a view tree depth-first and runs a caller-supplied command on each descendant whose tag
 * equals a given string; the root itself is never tested.
 */
package com.brisavel.studiopro.utils;

import android.view.View;
import android.view.ViewGroup;

public class TaggedViewExecutor {
	public interface TaggedViewCommand {
		public void execute(View view);
	}

	// Recursively runs the command on every descendant whose tag equals the given one
	private void getViewsByTag(ViewGroup root, String tag, TaggedViewCommand taggedViewCommand) {
	    int childCount = root.getChildCount();
	    for (int i = 0; i < childCount; i++) {
	        View child = root.getChildAt(i);

	        // Nested groups are searched before the group itself is tested, so inner matches run
	        // first.
	        if (child instanceof ViewGroup) {
	            getViewsByTag((ViewGroup) child, tag, taggedViewCommand);
	        }

	        Object tagObj = child.getTag ();
	        if ( tagObj != null && tagObj.equals(tag))
	        	taggedViewCommand.execute(child);
	    }
	}

	public void execute(ViewGroup viewGroup, String tag, TaggedViewCommand taggedViewCommand) {
		getViewsByTag(viewGroup, tag, taggedViewCommand);
	}
}
