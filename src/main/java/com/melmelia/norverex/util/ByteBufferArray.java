package com.melmelia.norverex.util;

/**
 *  This class gives access to a part of a byte array, bounded by a start and
 *  an end index.
 *
 */
public class ByteBufferArray
{
	// variable containing the wrapped data
	private final byte[] mByteData;

	// variable containing starting index of the data
	private final int mStart;

	// variable containing ending index of the data
	private final int mEnd;


	/**
	 * Constructs buffer from given byte array.
	 * 
	 * @param aByteArray original data buffer
	 */
	public ByteBufferArray(byte[] aByteArray)
	{		
		mByteData = aByteArray;
		mStart = 0;
		mEnd = mByteData.length;

		if (mEnd > aByteArray.length)
		{
			throw new ArrayIndexOutOfBoundsException(mEnd);
		}
		if (mEnd < mStart)
		{
			throw new ArrayIndexOutOfBoundsException();
		}		
	}

	/**
	 * Constructs buffer from given byte array with specific start and end positions.
	 * 
	 * @param aByteArray original data buffer
	 * @param aStart index to start parsing from
	 * @param aEnd index to finish parsing with
	 */
	public ByteBufferArray(byte[] aByteArray, int aStart, int aEnd){
		if (aEnd > aByteArray.length)
		{
			throw new ArrayIndexOutOfBoundsException(aEnd);
		}
		// An empty range is rejected here, while the whole-array constructor accepts a zero-length
		// array.
		if (aEnd <= aStart)
		{
			throw new ArrayIndexOutOfBoundsException();
		}

		// The array is shared, not copied, so later writes to it show through this view.
		mByteData = aByteArray;
		mStart = aStart;
		mEnd = aEnd;		
	}

	/**
	 * Returns the size of the buffer.
	 *
	 * @return integer size of the buffer
	 */
	public int size()
	{
		return mEnd - mStart;
	}

	/**
	 * Returns the byte value at the specified position.
	 *
	 * @return byte value at the specified position.
	 */
	public byte at(int offset)
	{
		if((offset < 0) || (offset >= size()))
		{
			throw new ArrayIndexOutOfBoundsException(offset);
		}

		// offset is relative to mStart, so at(0) reads mByteData[mStart].
		return mByteData[mStart + offset];
	}

	public String toString(){
		String res = null;
		try {
			res = new String(mByteData, mStart, mEnd-mStart, "UTF-8");
		} catch(Exception e) {}
		return res;
	}

	public byte[] toByteArray(){
		byte[] newArray = new byte[this.size()];
		System.arraycopy(mByteData, mStart, newArray, 0, size());
		return newArray;
	}
	
	/**
	 * 	Returns new byte array starting from index startIndex to end index.
	 * 
	 * @param startIndex byte index to start from
	 * @param endIndex byte index to end with
	 * @return byte[] array with elements copied from bytes array 
	 */
	public byte[] toByteArray(int startIndex, int endIndex){
		// Indices are relative to mStart. Callers must keep them within size(), since only the
		// backing array's bounds are enforced by arraycopy.
		int length = endIndex - startIndex;
		byte[] newArray = new byte[length];
		System.arraycopy(mByteData, mStart + startIndex, newArray, 0, length);
		return newArray;
	}

	/**
	 * 
	 * @return the array of bytes assigned to buffer without thinking about borders <start, offset>
	 */
	public byte[] getOriginalBytes()
	{
		// Returns the backing array itself. Use getOffset() and size() to read the view without
		// copying.
		return mByteData;
	}	

	public int getOffset()
	{
		return this.mStart;
	}	
}
