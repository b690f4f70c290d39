/*
 * Shows a list of password rules, each with a matched or unmatched indicator and a count-based
 * message, and checks a password against those rules. setRules swaps in the rule list,
 * validatePassword sets each rule's matched flag and calls notifyDataSetChanged, and getView then
 * draws each row from that flag. The rule list is the state both paths share, and a Rule's name
 * picks both its message and its check.
 */
package com.belrazo.binder.ui.login;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrazo.binder.R;
import com.belrazo.binder.ui.app.BinderAppDelegate;
import com.belrazo.binder.ui.vo.Rule;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PasswordRuleAdapter extends BaseAdapter {

	private List<Rule> rules;
	private Context context;

	public PasswordRuleAdapter(Context context) {
		this.rules = new ArrayList<Rule>();
		this.context = context;
	}

	/**
	 * Keeps the caller's list by reference and does not notify observers, so rows redraw on the
	 * next notifyDataSetChanged, such as the one in validatePassword.
	 */
	public void setRules(List<Rule> rules) {
		this.rules = rules;
	}

	@Override
	public int getCount() {
		return rules.size();
	}

	@Override
	public Object getItem(int position) {
		return rules.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Rule passwordRuleVo = rules.get(position);
		RuleViewHolder holder;
		// Recycled rows reuse the holder stored in their tag, so findViewById runs only when a row
		// is first inflated.
		if (convertView == null) {
			LayoutInflater inflater = LayoutInflater.from(context);
			convertView = inflater.inflate(R.layout.row_password_rule_item,
					null);
			holder = new RuleViewHolder();
			holder.indicator = (ImageView) convertView
					.findViewById(R.id.password_rule_indicator);
			holder.text = (TextView) convertView.findViewById(R.id.password_rule_text);
			convertView.setTag(holder);
		} else {
			holder = (RuleViewHolder) convertView.getTag();
		}
		
		if (passwordRuleVo.isMatched()) {
			holder.text.setTextColor(BinderAppDelegate.getColor(R.color.password_rule_right));
			holder.indicator.setImageResource(R.drawable.pssword_rule_right);
		} else {
			holder.text.setTextColor(BinderAppDelegate.getColor(R.color.transaction_neutral_border));
			holder.indicator.setImageResource(R.drawable.password_rule_error);
		}

        // Counts above 1 pick the plural string, so ruleNum 8 gives the plural form and 1 the
        // singular; a name outside the five known ones leaves the text empty.
        String ruleMessage = "";
        if (passwordRuleVo.getRuleName().equals("character")) {
            if (passwordRuleVo.getRuleNum() > 1)
            {
                ruleMessage =  BinderAppDelegate.getFormattedString(R.string.At_least_x_characters, passwordRuleVo.getRuleNum());
            } else {
                ruleMessage =  BinderAppDelegate.getFormattedString(R.string.At_least_x_character, passwordRuleVo.getRuleNum());
            }
        }else if(passwordRuleVo.getRuleName().equals("lowercase")){
            if (passwordRuleVo.getRuleNum() > 1)
            {
                ruleMessage = BinderAppDelegate.getFormattedString(R.string.At_least_x_lower_cases, passwordRuleVo.getRuleNum());
            } else {
                ruleMessage = BinderAppDelegate.getFormattedString(R.string.At_least_x_lower_case, passwordRuleVo.getRuleNum());
            }
        } else if(passwordRuleVo.getRuleName().equals("uppercase")){
            if (passwordRuleVo.getRuleNum() > 1)
            {
                ruleMessage = BinderAppDelegate.getFormattedString(R.string.At_least_x_upper_cases, passwordRuleVo.getRuleNum());
            } else {
                ruleMessage =  BinderAppDelegate.getFormattedString(R.string.At_least_x_upper_case, passwordRuleVo.getRuleNum());
            }
        } else if(passwordRuleVo.getRuleName().equals("digit")){
            if (passwordRuleVo.getRuleNum() > 1)
            {
                ruleMessage = BinderAppDelegate.getFormattedString(R.string.At_least_x_numeric_characters, passwordRuleVo.getRuleNum());
            } else {
                ruleMessage =  BinderAppDelegate.getFormattedString(R.string.At_least_x_numeric_character, passwordRuleVo.getRuleNum());
            }
        } else if(passwordRuleVo.getRuleName().equals("special")){
            if (passwordRuleVo.getRuleNum() > 1)
            {
                ruleMessage = BinderAppDelegate.getFormattedString(R.string.At_least_x_special_characters, passwordRuleVo.getRuleNum());
            } else {
                ruleMessage = BinderAppDelegate.getFormattedString(R.string.At_least_x_special_character, passwordRuleVo.getRuleNum());
            }
        }

        holder.text.setText(ruleMessage);
		return convertView;
	}
	
	class RuleViewHolder {
		ImageView indicator;
		TextView text;
	}
	
	/**
	 * Returns true only when the list is non-empty and every rule ends up matched; an empty list
	 * returns false. The regex branches hand pwd straight to matcher, so pwd must not be null,
	 * while the character rule treats null or empty as unmatched. A rule whose name is none of the
	 * five keeps its earlier matched state and still counts toward matchNum.
	 */
	public boolean validatePassword(String pwd){
		boolean match = true;
		int matchNum = 0;
		if(rules.size()>0){
			for(Rule passwordRuleVo : rules){
				if(passwordRuleVo.getRuleName().equals("character")){
					if(TextUtils.isEmpty(pwd)){
						passwordRuleVo.setMatched(false);
					}else{
						passwordRuleVo.setMatched(pwd.length() >= passwordRuleVo.getRuleNum());
					}
				}
				if(passwordRuleVo.getRuleName().equals("lowercase")){
			        // Each repetition consumes one lowercase letter plus any following
			        // non-lowercase run, so find succeeds when at least ruleNum lowercase letters
			        // appear anywhere: with 2, "aB1c" matches and "aB1" does not; ruleNum 0
			        // matches the empty string and always passes.
			        String regEx = "(?:[a-z][^a-z]*){" + passwordRuleVo.getRuleNum() + "}";
			        Pattern   pattern   =   Pattern.compile(regEx);
			        Matcher   matcher   =   pattern.matcher(pwd); 
			        passwordRuleVo.setMatched(matcher.find());
				}
				if(passwordRuleVo.getRuleName().equals("uppercase")){
			        // Same counting pattern as lowercase, applied to uppercase letters.
			        String regEx = "(?:[A-Z][^A-Z]*){" + passwordRuleVo.getRuleNum() + "}";
			        Pattern   pattern   =   Pattern.compile(regEx);
			        Matcher   matcher   =   pattern.matcher(pwd); 
			        passwordRuleVo.setMatched(matcher.find());
				}
				if(passwordRuleVo.getRuleName().equals("digit")){
			        // Same counting pattern, applied to the digits 0 to 9.
			        String regEx = "(?:[0-9][^0-9]*){" + passwordRuleVo.getRuleNum() + "}";
			        Pattern   pattern   =   Pattern.compile(regEx);
			        Matcher   matcher   =   pattern.matcher(pwd); 
			        passwordRuleVo.setMatched(matcher.find());
				}
				if(passwordRuleVo.getRuleName().equals("special")){
			        // the rule description holds the allowed special characters
			        String special = Pattern.quote(passwordRuleVo.getRuleDesc());
			        // Quoting makes each character from the description literal inside the bracket
			        // class, so characters such as ] or ^ cannot change the class; find then needs
			        // at least ruleNum of them.
			        String regEx = "(?:[" + special + "][^" + special + "]*){" + passwordRuleVo.getRuleNum() + "}";
			        Pattern   pattern   =   Pattern.compile(regEx);
			        Matcher   matcher   =   pattern.matcher(pwd); 
			        passwordRuleVo.setMatched(matcher.find());
				}
				
				if(passwordRuleVo.isMatched()){
					matchNum++;
				}
			}
            // Redraws the rows so each indicator and text color reflect the flags just set.
            notifyDataSetChanged();
			if(matchNum != rules.size()){
				match = false;
			}
		}else{
			match = false;
		}
		return match;
	}
}
