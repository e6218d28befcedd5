/*
 * Collects field/value pairs for a contact search: addField checks each field name with
 * isFieldSupported, then appends the pair in call order, duplicates included, to a Vector that
 * getFields returns directly rather than as a copy.
 */
package com.melmelia.norverex.model.contact;

import java.util.Vector;

public class ContactFindCondition {
	
	public static final String FIELD_STATE = "state";
	public static final String FIELD_PRIVATE = "private";
	
	private Vector mFields = new Vector();

	private boolean isFieldSupported(String aField) {
		return aField==FIELD_PRIVATE || aField==FIELD_STATE;
	}

	/**
	 * A rejected name throws IllegalArgumentException and leaves the list unchanged; the value is
	 * not checked and may be null.
	 */
	public void addField(String aField ,String aValue) throws IllegalArgumentException {
		if(!isFieldSupported(aField))
			throw new IllegalArgumentException("Filed "+aField+" is not supported.");
		
		mFields.addElement(new FieldValue(aField,aValue));
	}

	public Vector getFields(){
		return mFields;
	}
	
	public class FieldValue {
		private final String mField;
		private final String mValue;

		protected FieldValue(String aFiled, String aValue) {
			mField = aFiled;
			mValue = aValue;
		}

		public String getField(){
			return mField;
		}

		public String getValue(){
			return mValue;
		}
	}
}
