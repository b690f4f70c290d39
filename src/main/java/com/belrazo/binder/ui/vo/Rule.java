/*
 * Named, numbered rule with an optional description and a matched flag. Name, number and
 * description are fixed by the constructors, and the two-argument one leaves the description null.
 * matched starts false and is the only value that can change.
 */
package com.belrazo.binder.ui.vo;

public class Rule {
    private String ruleName;
    private int ruleNum;
    private String ruleDesc;
    private boolean matched;

    public Rule(String ruleName,
                int ruleNum) {
        this.ruleName = ruleName;
        this.ruleNum = ruleNum;
    }

    public Rule(String ruleName,
                int ruleNum, String ruleDesc) {
        this.ruleName = ruleName;
        this.ruleNum = ruleNum;
        this.ruleDesc = ruleDesc;
    }


    public String getRuleName() {
        return ruleName;
    }

    public int getRuleNum() {
        return ruleNum;
    }

    public String getRuleDesc() {
        return ruleDesc;
    }

    public boolean isMatched() {
        return matched;
    }

    public void setMatched(boolean matched) {
        this.matched = matched;
    }
}
