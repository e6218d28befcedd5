package org.talsalio.android;

/**
 * Compresseur Speex
 */
public class Compressor {
	/**
	 * Handle
	 */
    private int mHandle = 0;
    
    /**
     * To protect between multi unthread use
     */
    private Object mLock = new Object();

    static {
        // The library is loaded when the class initialises, so the native methods are bound before
        // create() can call them.
        System.loadLibrary("jnispeex"); // Chargement de la librairie native jnispeex  
    }
    
    /**
     * Constructeur privé pour ne forcer qu'à créer l'objet dans <code>create()</code>.
     */
    private Compressor()
    {
    	
    }
    
    /**
     * Création d'un compresseur.
     * 
     * @param aSpeexMode Un des 3 modes de Speex
     * @return Une instance de Compressor
     * @throws IllegalArgumentException Si le mode n'est pas un des 3 modes
     * @throws ExceptionInInitializerError Si l'allocation pas possible
     */
    public static Compressor create(int aSpeexMode) throws IllegalArgumentException, ExceptionInInitializerError
    {
    	// Valid modes are the range from SPEEX_MODEID_NB up to but not including SPEEX_NB_MODES,
    	// which is 0, 1 or 2 with the shown values; other modes are rejected before any native
    	// allocation.
    	if (
    		(aSpeexMode >= Constants.SPEEX_NB_MODES) ||
    		(aSpeexMode < Constants.SPEEX_MODEID_NB)
    		)
    	{
    		throw new IllegalArgumentException();
    	}
    	
    	Compressor compressor = new Compressor();
    	// The native create is an instance method, so the object must exist first; mHandle stays 0
    	// until a handle is known to be valid.
    	int compressor_hdl = compressor.speex_compressor_create(aSpeexMode); // Appel à l'ojet natif
    	if (compressor_hdl == 0)
    	{
    		// Zero means native creation failed; nothing is stored, so there is nothing to
    		// release.
    		throw new ExceptionInInitializerError();
    	}
    	compressor.mHandle = compressor_hdl;
    	
    	return compressor;
    }
    
    /**
     * Fermeture du compresseur
     */
    public void close()
    {
    	// Freeing and zeroing the handle in one critical section means it is released at most
    	// once, and no other method can pass a freed handle.
    	synchronized(mLock)
    	{
    		// Si l'autre thread est passé avant, il aura déjà fermé
    		if (mHandle != 0)
    		{
    			speex_compressor_close(mHandle);
    			mHandle = 0;
    		}
    	}
    }
    
    /**
     * Compression
     * @param aBufferIn Buffer d'entrée
     * @param aBufferInSz Taille du buffer
     * @param aBufferOut Buffer pour le resultat 
     * @return Taille des données compressées, ou <code>-1</code> si un buffer est nul ou le compresseur fermé
     */
    public int compress(byte[] aBufferIn, int aBufferInSz, byte[] aBufferOut)
    {
    	// -1 reports a null buffer or a closed compressor.
    	int size = -1;
    	if ((aBufferIn != null) && (aBufferOut != null))
    	{
    		synchronized(mLock)
    		{
    			// Checked under the lock so close() cannot free the handle during the native call.
    			if (mHandle != 0)
    			{
    				size = speex_compressor_compress(mHandle, aBufferIn, aBufferInSz, aBufferOut);
    			}
    		}
    	}
    	return size;
    }
    /**
     * Donne la taille de la frame
     * 
     * @return Taille de la frame, ou <code>0</code> si le compresseur est fermé
     */
    public int getFrameByteSize()
    {
    	int size = 0;
		synchronized(mLock)
		{
			if (mHandle != 0)
			{
				size = speex_getFrameByteSize(mHandle);
			}
		}
		return size;
	} 
    
	/**
	 * Last-resort release; after an explicit close() the handle is already 0 and this does
	 * nothing.
	 */
	@Override
	public void finalize() throws Throwable {
		close();
		super.finalize();
	}

	// <-- METHODES NATIVES
	
	/**
	 * Création de la structure speex de compression.
	 * 
	 * @param aSpeexMode Le mode Speex 
	 * @return le handle de la structure ou <code>0</code> si problème
	 */
    private native int speex_compressor_create(int aSpeexMode);

    /**
     * Fermeture et mémoire associéé de la structure
     * 
     * @param aHandle Handle du structure speex
     */
    private native void speex_compressor_close(int aHandle);
    
    /**
     * Compression
     * @param aHandle Handle
     * @param aBufferIn Buffer d'entrée
     * @param aBufferInSz Taille du buffer
     * @param aBufferOut Buffer pour le resultat 
     * @return Taille du buffer de sortie
     */
    private native int speex_compressor_compress(int aHandle, byte[] aBufferIn, int aBufferInSz, byte[] aBufferOut);
    
    /**
     * Taille de la frame
     * 
     * @param aHandle Handle
     * @return La taille du frame
     */
    private native int speex_getFrameByteSize(int aHandle);
    
	// --> METHODES NATIVES
}
