package com.melmelia.norverex.controller.monetisation;

/**
 * This class represents a product available for purchase in Norverex. 
 */
public class Product {

	/**
	 * -1 and null mean the field has not been set. productFromJson fills every field. The product
	 * id is an int, while the other ids are longs.
	 */
	private int mProductId = -1;
	private long mProductTypeId = -1;
	private String mName = null;
	private String mDescription = null;
	private long mTierId = -1;
	/**
	 * Stored as a long here, while PurchaseReceipt holds credits as an int.
	 */
	private long mCreditCost = -1;
	/**
	 * Dates stay as the raw created_at and updated_at strings; they are never parsed.
	 */
	private String mCreatedOn = null;
	private String mLastModified = null;

	
	/**
	 * Returns the product id of the product.
	 * 
	 * @return the product id of the product.
	 */
	public int getProductId()
	{
		return mProductId;
	}

	/**
	 * Sets the productId of this product.
	 * 
	 * @param productId the new productId of this product.
	 */
	public void setProductId(int productId)
	{
		// No range check; any int, including a negative one, is stored.
		mProductId = productId;
	}

	/**
	 * Returns the product type of this product.
	 * @return the product type of this product.
	 */
	public long getProductTypeId()
	{
		return mProductTypeId;
	}
	
	/**
	 * Sets the product type of this product.
	 * 
	 * @param productTypeId the product type of this product.
	 */
	public void setProductTypeId(long productTypeId)
	{
		mProductTypeId = productTypeId;
	}
	
	
	/**
	 * Returns the name of this product.
	 * 
	 * @return the name of this product.
	 */
	public String getName()
	{
		return mName;
	}
	
	/**
	 * Sets the name of this product.
	 * 
	 * @param name the name of this product.
	 */
	public void setName(String name)
	{
		mName = name;
	}
	
	/**
	 * Returns the description of this product.
	 * 
	 * @return the description of this product.
	 */
	public String getDescription()
	{
		return mDescription;
	}
	
	/**
	 * Sets the description of this product.
	 * 
	 * @param description the description of this product.
	 */
	public void setDescription(String description)
	{
		mDescription = description;
	}
	
	/**
	 * Returns the tier id of this product.
	 * 
	 * @return the tier id of this product.
	 */
	public long getTierId()
	{
		return mTierId;
	}
	
	/**
	 * Sets the tier id of this product.
	 * 
	 * @param tierId the tier id of this product.
	 */
	public void setTierId(long tierId)
	{
		mTierId = tierId;
	}
	
	/**
	 * Returns the credit cost of this product.
	 * 
	 * @return the credit cost of this product.
	 */
	public long getCreditCost()
	{
		return mCreditCost;
	}
	
	/**
	 * Sets the credit cost of this product.
	 * 
	 * @param creditCost the credit cost of this product.
	 */
	public void setCreditCost(long creditCost)
	{
		mCreditCost = creditCost;
	}
	
	/**
	 * Returns the created on date of this product.
	 * 
	 * @return the created on date of this product.
	 */
	public String getCreatedOn()
	{
		return mCreatedOn;
	}
	
	/**
	 * Sets the created on date of this product.
	 * 
	 * @param createdOn the created on date of this product.
	 */
	public void setCreatedOn(String createdOn)
	{
		mCreatedOn = createdOn;
	}
	
	/**
	 * Returns the date this product was last modified.
	 * 
	 * @return the date this product was last modified.
	 */
	public String getLastModified()
	{
		return mLastModified;
	}
	
	/**
	 * Sets the date this product was last modified.
	 * 
	 * @param lastModified the date this product was last modified.
	 */
	public void setLastModified(String lastModified)
	{
		mLastModified = lastModified;
	}
}
