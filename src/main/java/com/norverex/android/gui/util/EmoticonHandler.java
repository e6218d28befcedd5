/*
 * Turns chat text into styled text by replacing whole space-separated emoticon tokens with inline
 * images. A lazily created single instance fills a static table, mapping each text token to a
 * drawable, once in its constructor, using the Resources given on the first getInstance call.
 * parseEmoticons copies the input and restyles a leading "/me " as a coloured action line. It then
 * walks the space-split tokens, tracking each token's start offset, and asks matchEmoticons for an
 * exact, case-sensitive lookup to decide which tokens get an ImageSpan.
 */
package com.norverex.android.gui.util;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;

import com.norverex.android.R;

import java.util.Hashtable;

public class EmoticonHandler {
	/**
	 * Stays null until the first getInstance call; later calls reuse it, so the Resources passed
	 * by any later caller are ignored.
	 */
	private static EmoticonHandler instance;
	
	/**
	 * Static, so it outlives individual instances. Keys are whole tokens compared exactly, which
	 * is why lower- and upper-case variants of many emoticons are listed separately.
	 */
	private static Hashtable<String,Drawable> mEmoticons = new Hashtable<String,Drawable>();
	private final Resources mResources;
	
	public static EmoticonHandler getInstance ( Resources r) {
		if ( instance == null ) {
			instance = new EmoticonHandler ( r );
		}
		return instance;		
	}
	
	private EmoticonHandler(Resources r) {		
		mResources = r;
		
		// Most emoticons are registered both with and without the nose dash, e.g. ":-)" and ":)",
		// since no normalisation happens before lookup.
		mEmoticons.put(":-)", r.getDrawable(R.drawable.emoticon_smile));
		mEmoticons.put(":)", r.getDrawable(R.drawable.emoticon_smile));
		mEmoticons.put(":-|", r.getDrawable(R.drawable.emoticon_plain));
		mEmoticons.put(":|", r.getDrawable(R.drawable.emoticon_plain));
		mEmoticons.put(":-(", r.getDrawable(R.drawable.emoticon_sad));
		mEmoticons.put(":(", r.getDrawable(R.drawable.emoticon_sad));
		mEmoticons.put(";-)", r.getDrawable(R.drawable.emoticon_wink));
		mEmoticons.put(";)", r.getDrawable(R.drawable.emoticon_wink));
		mEmoticons.put(":->", r.getDrawable(R.drawable.emoticon_smile_grin));
		mEmoticons.put(":>", r.getDrawable(R.drawable.emoticon_smile_grin));
		mEmoticons.put(":-d", r.getDrawable(R.drawable.emoticon_smile_big));
		mEmoticons.put(":d", r.getDrawable(R.drawable.emoticon_smile_big));
		mEmoticons.put(":-D", r.getDrawable(R.drawable.emoticon_smile_big));
		mEmoticons.put(":D", r.getDrawable(R.drawable.emoticon_smile_big));
		mEmoticons.put(":-o", r.getDrawable(R.drawable.emoticon_surprise));
		mEmoticons.put(":o", r.getDrawable(R.drawable.emoticon_surprise));
		mEmoticons.put(":-O", r.getDrawable(R.drawable.emoticon_surprise));
		mEmoticons.put(":O", r.getDrawable(R.drawable.emoticon_surprise));
		mEmoticons.put(":-p", r.getDrawable(R.drawable.emoticon_raspberry));
		mEmoticons.put(":p", r.getDrawable(R.drawable.emoticon_raspberry));
		mEmoticons.put(":-P", r.getDrawable(R.drawable.emoticon_raspberry));
		mEmoticons.put(":P", r.getDrawable(R.drawable.emoticon_raspberry));
		mEmoticons.put(":-@", r.getDrawable(R.drawable.emoticon_angry));
		mEmoticons.put(":@", r.getDrawable(R.drawable.emoticon_angry));
		mEmoticons.put(":-#", r.getDrawable(R.drawable.emoticon_quiet));
		mEmoticons.put(":#", r.getDrawable(R.drawable.emoticon_quiet));
		mEmoticons.put(":-$", r.getDrawable(R.drawable.emoticon_embarrassed));
		mEmoticons.put(":$", r.getDrawable(R.drawable.emoticon_embarrassed));
		mEmoticons.put(":-x", r.getDrawable(R.drawable.emoticon_in_love));
		mEmoticons.put(":x", r.getDrawable(R.drawable.emoticon_in_love));
		mEmoticons.put(":-X", r.getDrawable(R.drawable.emoticon_in_love));
		mEmoticons.put(":X", r.getDrawable(R.drawable.emoticon_in_love));
		mEmoticons.put("8-|", r.getDrawable(R.drawable.emoticon_glasses));
		mEmoticons.put("8|", r.getDrawable(R.drawable.emoticon_glasses));
		
		// Because matching uses whole tokens, ":-))" maps to its own image and never triggers the
		// shorter ":-)" inside it.
		mEmoticons.put(":-))", r.getDrawable(R.drawable.emoticon_laughing));
		mEmoticons.put(":))", r.getDrawable(R.drawable.emoticon_laughing));
		
		mEmoticons.put(":-[", r.getDrawable(R.drawable.emoticon_uncertain));
		mEmoticons.put(":[", r.getDrawable(R.drawable.emoticon_uncertain));
		mEmoticons.put(":-/", r.getDrawable(R.drawable.emoticon_uncertain));
		mEmoticons.put(":/", r.getDrawable(R.drawable.emoticon_uncertain));
		mEmoticons.put(":-s", r.getDrawable(R.drawable.emoticon_uncertain));
		mEmoticons.put(":s", r.getDrawable(R.drawable.emoticon_uncertain));
		mEmoticons.put(":-S", r.getDrawable(R.drawable.emoticon_uncertain));
		mEmoticons.put(":S", r.getDrawable(R.drawable.emoticon_uncertain));
		
		mEmoticons.put("|-)", r.getDrawable(R.drawable.emoticon_sleeping));
		mEmoticons.put("|)", r.getDrawable(R.drawable.emoticon_sleeping));
		
		mEmoticons.put(":-*", r.getDrawable(R.drawable.emoticon_kiss));
		mEmoticons.put(":*", r.getDrawable(R.drawable.emoticon_kiss));
		mEmoticons.put("(k)", r.getDrawable(R.drawable.emoticon_kiss));
		mEmoticons.put("(K)", r.getDrawable(R.drawable.emoticon_kiss));
		
		mEmoticons.put(":'(", r.getDrawable(R.drawable.emoticon_crying));
		
		mEmoticons.put(":-,", r.getDrawable(R.drawable.emoticon_smirk));
		
		mEmoticons.put("8o|", r.getDrawable(R.drawable.emoticon_worried));
		mEmoticons.put("8O|", r.getDrawable(R.drawable.emoticon_worried));
		
		mEmoticons.put("(:|", r.getDrawable(R.drawable.emoticon_yawn));
		
		mEmoticons.put("+o(", r.getDrawable(R.drawable.emoticon_sick));
		
		mEmoticons.put(":ar!", r.getDrawable(R.drawable.emoticon_pirate));
		mEmoticons.put(":AR!", r.getDrawable(R.drawable.emoticon_pirate));
		
		mEmoticons.put("(6)", r.getDrawable(R.drawable.emoticon_devilish));
		mEmoticons.put("]:->", r.getDrawable(R.drawable.emoticon_devilish));
		
		mEmoticons.put("(h)", r.getDrawable(R.drawable.emoticon_cool));
		mEmoticons.put("(H)", r.getDrawable(R.drawable.emoticon_cool));
		
		mEmoticons.put("(a)", r.getDrawable(R.drawable.emoticon_angel));
		mEmoticons.put("(A)", r.getDrawable(R.drawable.emoticon_angel));
		mEmoticons.put("o:)", r.getDrawable(R.drawable.emoticon_angel));
		mEmoticons.put("O:)", r.getDrawable(R.drawable.emoticon_angel));
		
		mEmoticons.put("<:o)", r.getDrawable(R.drawable.emoticon_clown));
		mEmoticons.put("<:O)", r.getDrawable(R.drawable.emoticon_clown));
		
		mEmoticons.put("(ninja)", r.getDrawable(R.drawable.emoticon_ninja));
		mEmoticons.put("(NINJA)", r.getDrawable(R.drawable.emoticon_ninja));
		
		mEmoticons.put("({)", r.getDrawable(R.drawable.emoticon_hug_left));
		mEmoticons.put("(})", r.getDrawable(R.drawable.emoticon_hug_right));
		
		// Any standalone word "+1" or "-1" in a message also becomes an icon, since tokens are not
		// checked for context.
		mEmoticons.put("+1", r.getDrawable(R.drawable.emoticon_opinion_agree));
		mEmoticons.put("-1", r.getDrawable(R.drawable.emoticon_opinion_disagree));
		mEmoticons.put("(y)", r.getDrawable(R.drawable.emoticon_opinion_okay));
		mEmoticons.put("(Y)", r.getDrawable(R.drawable.emoticon_opinion_okay));
		mEmoticons.put("(n)", r.getDrawable(R.drawable.emoticon_opinion_no));
		mEmoticons.put("(N)", r.getDrawable(R.drawable.emoticon_opinion_no));
		
		mEmoticons.put("(f)", r.getDrawable(R.drawable.emoticon_rose));
		mEmoticons.put("(F)", r.getDrawable(R.drawable.emoticon_rose));
		mEmoticons.put("(w)", r.getDrawable(R.drawable.emoticon_rose_wilted));
		mEmoticons.put("(W)", r.getDrawable(R.drawable.emoticon_rose_wilted));
		
		mEmoticons.put("(l)", r.getDrawable(R.drawable.emoticon_heart));
		mEmoticons.put("(L)", r.getDrawable(R.drawable.emoticon_heart));
		mEmoticons.put("<3", r.getDrawable(R.drawable.emoticon_heart));
		mEmoticons.put("(u)", r.getDrawable(R.drawable.emoticon_heart_broken));
		mEmoticons.put("(U)", r.getDrawable(R.drawable.emoticon_heart_broken));
		mEmoticons.put("</3", r.getDrawable(R.drawable.emoticon_heart_broken));
		
		mEmoticons.put("(*)", r.getDrawable(R.drawable.emoticon_star));
		
		mEmoticons.put("(g)", r.getDrawable(R.drawable.emoticon_gift));
		mEmoticons.put("(G)", r.getDrawable(R.drawable.emoticon_gift));
		
		mEmoticons.put("(pi)", r.getDrawable(R.drawable.emoticon_food_pizza));
		mEmoticons.put("(PI)", r.getDrawable(R.drawable.emoticon_food_pizza));
		mEmoticons.put("(pl)", r.getDrawable(R.drawable.emoticon_food));
		mEmoticons.put("(PL)", r.getDrawable(R.drawable.emoticon_food));
		
		mEmoticons.put("(^)", r.getDrawable(R.drawable.emoticon_food_cake));
		
		// Case does not always pick the same image: "(d)" and "(D)" are the martini here, while
		// ":d" and ":D" above are the big smile.
		mEmoticons.put("(d)", r.getDrawable(R.drawable.emoticon_martini));
		mEmoticons.put("(D)", r.getDrawable(R.drawable.emoticon_martini));
		mEmoticons.put("(b)", r.getDrawable(R.drawable.emoticon_drink_beer));
		mEmoticons.put("(B)", r.getDrawable(R.drawable.emoticon_drink_beer));
		
		mEmoticons.put("(c)", r.getDrawable(R.drawable.emoticon_coffee));
		mEmoticons.put("(C)", r.getDrawable(R.drawable.emoticon_coffee));
	}

	// Loops over sentence looking for emoticons and sets spans.
	public SpannableStringBuilder parseEmoticons(SpannableString ss) {
		SpannableStringBuilder ssb = new SpannableStringBuilder(ss);
		// The returned text keeps this one trailing space. split drops the trailing empty token it
		// creates, so the offsets computed below are unaffected.
		ssb.append(" ");

		// Check for and style /me.
		if (ssb.length() > 4 && ssb.toString().subSequence(0, 4).equals("/me ")) {
			ssb.replace(0, 3, "*");
			ssb.append("*");
			ssb.setSpan(new ForegroundColorSpan(mResources.getColor(R.color.contact_admin)), 0, ssb.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
		}

		// Split runs after the /me rewrite, so tokens and offsets come from the final text. Only a
		// single space separates tokens, so an emoticon followed by a newline or tab stays part of
		// a longer token and is not matched.
		String[] sp = ssb.toString().split(" "); // String provides this
													// functionality, reuse it.
		int pos = 0;

		for (int i = 0; i < sp.length; i++) {
			Drawable emoticon = matchEmoticons(sp[i]);
			if (null != emoticon) {
				// Without bounds the drawable's rectangle is empty. The intrinsic size is used for
				// every occurrence, and the same Drawable object from the table backs each span
				// for that token.
				emoticon.setBounds(0, 0, emoticon.getIntrinsicWidth(), emoticon.getIntrinsicHeight());
				ImageSpan span = new ImageSpan(emoticon, ImageSpan.ALIGN_BASELINE);
				ssb.setSpan(span, pos, sp[i].length() + pos, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
			}
			pos += (sp[i].length() + 1);
		}
		return ssb;
	}
	
	/**
	 * Matches emoticons to their Drawables.
	 * @param sequence The text that might be a valid emoticon.
	 * @return The Drawable corresponding to the supplied text, or null.
	 */
	private Drawable matchEmoticons(String sequence) {
		// Tokens from split are never null, so this lookup returns either the registered drawable
		// or null for any other word.
		return mEmoticons.get(sequence);
	}
}
