/*
 * Holds five strings describing a contact: first and last name, phone number, email and position.
 * There is one getter and one setter for each, with no checks, so any value, including null, is
 * stored as given.
 */
package com.belrazo.binder.ui.vo;

public class ContactVO {
	private String firstName;
	private String lastName;
	private String phoneNum;
	private String email;
	private String position;
	
	/**
	 * Leaves every field null until its setter is called.
	 */
	public ContactVO() {
		
	}
	  
	public String getFirstName() {
		return firstName;
	}
	public void setFirstName(String mFirstName) {
		this.firstName = mFirstName;
	}
	public String getLastName() {
		return lastName;
	}
	public void setLastName(String mLastName) {
		this.lastName = mLastName;
	}
	public String getPhoneNum() {
		return phoneNum;
	}
	public void setPhoneNum(String mPhoneNum) {
		this.phoneNum = mPhoneNum;
	}
	
	public String getEmail() {
		return email;
	}
	public void setEmail(String mEmail) {
		this.email = mEmail;
	}
	
	public String getPosition() {
		return position;
	}
	public void setPosition(String mPosition) {
		this.position = mPosition;
	}
	
	
}
