package org.talsalio.android;

/**
 * Decompresseur Speex
 */
public class Decompressor {
    /**
     * Handle
     */
    private int mHandle = 0;
    
    /**
     * To protect between multi unthread use
     */
    private Object mLock = new Object();
    
    static {
        // Loaded at class initialisation, so the native methods are bound before create() runs.
        System.loadLibrary("jnispeex"); // Chargement de la librairie native jnispeex  
    }
    
    /**
     * Constructeur du paquetage ; l'objet se crée normalement par <code>create()</code>.
     */
    Decompressor()
    {
    	
    }
    
    /**
     * Création d'un décompresseur.
     * 
     * @param aSpeexMode Un des 3 modes de Speex
     * @return Une instance de Decompressor
     * @throws IllegalArgumentException Si le mode n'est pas un des 3 modes
     * @throws ExceptionInInitializerError Si l'allocation pas possible
     */
    public static Decompressor create(int aSpeexMode) throws IllegalArgumentException, ExceptionInInitializerError
    {
    	// Accepted modes are SPEEX_MODEID_NB up to but not including SPEEX_NB_MODES; others fail
    	// before any native allocation.
    	if (
    		(aSpeexMode >= Constants.SPEEX_NB_MODES) ||
    		(aSpeexMode < Constants.SPEEX_MODEID_NB)
    		)
    	{
    		throw new IllegalArgumentException();
    	}
    	
    	Decompressor decompressor = new Decompressor();
    	// A native instance method, so the object must exist before its handle.
    	int decompressor_hdl = decompressor.speex_decompressor_create(aSpeexMode); // Appel à l'objet natif
    	if (decompressor_hdl == 0)
    	{
    		// Zero means native creation failed; mHandle stays 0, so finalize() releases nothing.
    		throw new ExceptionInInitializerError();
    	}
    	decompressor.mHandle = decompressor_hdl;
    	
    	return decompressor;
    }
    
    /**
     * Fermeture du décompressseur
     */
    public void close()
    {
    	// Releasing and zeroing under the lock keeps the release single, even when close() and
    	// finalize() both run.
    	synchronized(mLock)
    	{
    		// Si l'autre thread est passé avant, il aura déjà fermé
    		if (mHandle != 0)
    		{
    			speex_decompressor_close(mHandle);
    			mHandle = 0;
    		}
    	}
    }
    
    /**
     * DEcompression
     * 
     * @param aBufferIn Buffer d'entrée
     * @param aOffsetIn Offset dans le buffer pour l'entrée
     * @param aLen Taille de la donnée en entrée
     * @param aBufferOut Buffer pour le resultat 
     * @param aOffsetOut Offset dans le buffer pour la sortie
     * @return Taille des données décompressées, ou <code>0</code> si le décompresseur est fermé
     */
    public int decomress(byte[] aBufferIn, int aOffsetIn, int aLen, byte[] aBufferOut, int aOffsetOut)
    {
    	// Unlike compress(), buffers are passed on without a null check, and a closed decompressor
    	// gives 0 rather than -1.
    	int size = 0;
    	synchronized(mLock)
    	{
    		// The handle is read under the lock so close() cannot free it mid-decode.
    		if (mHandle != 0)
    		{
    			size = speex_decompressor_decompressFrame(mHandle, aBufferIn, aOffsetIn, aLen, aBufferOut, aOffsetOut);
    		}
    	}
    	return size;
    }
    /**
     * Donne la taille de la frame
     * 
     * @return Taille de la frame, ou <code>0</code> si le décompresseur est fermé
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
	 * Safety net for instances never closed; idempotent with close().
	 */
	@Override
	public void finalize() throws Throwable {
		close();
		super.finalize();
	}

	// <-- METHODES NATIVES
    /**
     * Cr&eacute;ation de la structure speex de d&eacute;compression.
     * 
     * @param aSpeexMode Le mode Speex 
     * @return le handle de la structure ou <code>0</code> si probl&egrave;me
     */
    private native int speex_decompressor_create(int aSpeexMode);

    /**
     * Fermeture et m&eacute;moire associ&eacute;e
     * 
     * @param aHandle Handle du structure speex
     */
    private native void speex_decompressor_close(int aHandle);
    
    /**
     * DEcompression
     * 
     * @param aHandle Handle
     * @param aBufferIn Buffer d'entrée
     * @param aOffsetIn Offset dans le buffer pour l'entrée
     * @param aLen Taille de la donnée en entrée
     * @param aBufferOut Buffer pour le resultat 
     * @param aOffsetOut Offset dans le buffer pour la sortie
     * @return Taille du buffer de sortie
     */
    private native int speex_decompressor_decompressFrame(int aHandle, byte[] aBufferIn, int aOffsetIn, int aLen, byte[] aBufferOut, int aOffsetOut);
    
    /**
     * Taille de la frame d&eacute;compress&eacute;e
     * 
     * @param aHandle Handle
     * @return La taille du frame
     */
    private native int speex_getFrameByteSize(int aHandle);
    
    // --> METHODES NATIVES
}
