/*
 * Describes a filter action named PDELETE that takes no user input; the class supplies only its
 * name, description, prompt text and input type, and defines no runAction of its own.
 */
package com.fenvivik.webtop.filters;

public class PermanentlyDeleteEmail extends UserAction
implements FilterAction {
	
	private String name = "PDELETE";
	private String description = "permanently delete it";
	private String actionText = "permanently delete this email";
	private int inputType = NO_INPUT;
	
	public String getActionName() {
		return name;
	}
	
	public String getDescription() {
		return description;
	}
	
	public String getActionText() {
		return actionText;
	}
	
	public int getInputType() {
		return inputType;
	}
	
	public boolean doDefaultAction() {
		return false;
	}
	
}
