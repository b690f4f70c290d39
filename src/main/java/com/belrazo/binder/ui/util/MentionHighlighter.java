/*
 * Highlights the current user's "@display name", "@first name" and "@team name" for each of the
 * user's teams in a spannable. Three scans over the builder's text record each match's start and
 * end in two parallel lists, and a final loop gives every recorded range a branding-colour
 * background and white text on the same builder, which is returned.
 */
package com.belrazo.binder.ui.util;

import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;

import com.belrazo.binder.R;
import com.belrazo.binder.model.api.MyProfileInteractorImpl;
import com.belrazo.binder.model.entity.Group;
import com.belrazo.binder.model.entity.OrgUser;
import com.belrazo.binder.ui.app.BinderAppDelegate;
import com.belrazo.binder.ui.branding.BrandingManager;

import java.util.ArrayList;
import java.util.List;

public class MentionHighlighter {

	public static SpannableStringBuilder highlightMentions(CharSequence text) {
		SpannableStringBuilder sb = new SpannableStringBuilder(text);
		return highlightMentionsInBuilder(sb);
	}

	public static SpannableStringBuilder highlightMentionsInBuilder(SpannableStringBuilder sb) {
		String mention = "";
		int offset = 0;
		int count = 0;
		ArrayList<Integer> beg = new ArrayList<Integer>();
		ArrayList<Integer> end = new ArrayList<Integer>();

		// parse mentions
		String text = sb.toString();

		OrgUser user = MyProfileInteractorImpl.getInstance().getCurrentUser();
		mention = "@" + user.getDisplayName();
		offset = 0;
		// Each pass records the match's absolute range, cuts the text after the match and adds the
		// cut length to offset. For "hi @Ann and @Ann" with "@Ann" this records 3 to 7, then, in "
		// and @Ann" at offset 7, 12 to 16.
		while (text.contains(mention)) {
			int idx1 = text.indexOf(mention);
			int idx2 = idx1 + mention.length();
			beg.add(idx1 + offset);
			end.add(idx2 + offset);
			count++;
			text = text.substring(idx2);
			offset += idx2;
		}

		// parse mentions
		text = sb.toString();
		// The scan restarts on the full text, so a first-name match inside a display-name match is
		// recorded again and gets overlapping spans.
		mention = "@" + user.getFirstName();
		offset = 0;
		while (text.contains(mention)) {
			int idx1 = text.indexOf(mention);
			int idx2 = idx1 + mention.length();
			beg.add(idx1 + offset);
			end.add(idx2 + offset);
			count++;
			text = text.substring(idx2);
			offset += idx2;
		}

		// parse mentions
		List<Group> teams = user.getTeams();
		for (Group team : teams) {
			text = sb.toString();
			offset = 0;
			mention = "@" + team.getName();
			while (text.contains(mention)) {
				int idx1 = text.indexOf(mention);
				int idx2 = idx1 + mention.length();
				beg.add(idx1 + offset);
				end.add(idx2 + offset);
				count++;
				text = text.substring(idx2);
				offset += idx2;
			}
		}

		// count equals the size of beg and end, so every recorded range receives both spans.
		for (int i = 0; i < count; i++) {
			sb.setSpan(
					new BackgroundColorSpan(BrandingManager.getInstance().getBrandingColor()),
							beg.get(i), end.get(i), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			sb.setSpan(
					new ForegroundColorSpan(BinderAppDelegate.getColor(R.color.white)),
							beg.get(i), end.get(i), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}

		return sb;
	}
}
