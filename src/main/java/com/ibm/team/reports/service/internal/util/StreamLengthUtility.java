package com.ibm.team.reports.service.internal.util;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.utils.HashCode;
import com.ibm.team.repository.common.utils.HashComputingInputStream;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a stream once to learn its length and hash, then hands out a replacement stream with the
 * same bytes. Streams shorter than 32768 bytes stay in memory; 32768 bytes or more are spooled to
 * a temporary file.
 */
public class StreamLengthUtility 
{
    private final InputStream input;

    private InputStream newInput = null;

    private File tmpFile = null;
    
    /**
     * -1 means run() has not completed successfully.
     */
    private long length = -1L;
    
    private HashCode contentHashCode = null;

    public StreamLengthUtility(InputStream is)
    {
        this.input = is;
    }

    /**
     * Frees resources associated with this instance.
     */
    public void cleanup()
    {
        // The nested try deletes the temporary file even when closing the stream fails.
        try 
        {
            try 
            {
                if (newInput != null)
                    newInput.close();
            }
            finally
            {
                if (tmpFile != null)
                {
                	tmpFile.delete();
                }
            }
        } 
        catch (IOException e) // shouldn't happen
        {
            throw new RuntimeException( "Cleanup error", e );        	
        }
    }
    

    /**
     * Gets the digest of the stream that was handed to this class. The digest
     * is computed the first time it is retrieved, or as a side effect of invoking
     * <code>getInputStream</code> or <code>getStreamLength</code>.
     * 
     * @throws TeamRepositoryException
     */
    public HashCode getContentHashCode() throws TeamRepositoryException
    {
    	if (contentHashCode==null)
    		run();
		return contentHashCode;
    }
        
    /**
     * Gets an input stream based on the stream handed to the constructor.
     * 
     * @throws TeamRepositoryException 
     * @requires The caller must read until end of stream and call <code>close</code> on the returned
     * <code>InputStream</code> or else call <code>cleanup</code> to avoid resource leaks.
     * @ensures if ret == code <code>InputStream</code> then ret contains the same content the stream
     * handed in to the constructor. The caller is responsible for reading ret until end of stream and
     * for closing ret or calling <code>cleanup</code> to avoid resource leaks.
     */
    public InputStream getInputStream() throws TeamRepositoryException
    {
    	// Later calls return the same stream object, so once it has been read, a second caller
    	// gets no further content.
    	if (length==-1L)
    	{
    		run();
    	}
    	return newInput;
    }
    
    /**
     * Gets the length of the input that was handed to this class. The length
     * is computed the first time it is retrieved, as a side effect of invoking
     * <code>getInputStream</code>, to be efficient.
     * 
     * @throws TeamRepositoryException 
     * @requires The caller must read until end of stream and call <code>close</code> on the returned
     * <code>InputStream</code> or else call <code>cleanup</code> to avoid resource leaks.
     */
    public long getStreamLength() throws TeamRepositoryException
    {
    	if (length==-1L)
    	{
    		run();
    	}
    	return length;
    }
    
    
	/**
	 * Handles the preprocessing of the stream that was handed to the constructor
	 * 
	 * @throws TeamRepositoryException
	 */
	public void run() throws TeamRepositoryException
	{
		// The buffer size is the in-memory limit. A stream that ends before filling it never
		// touches disk.
		byte[] content = new byte[32768];
		try
		{
			int lengthSoFar = 0;
			int r = 0;
			// read in pieces so that we don't have to do a full read: we can just
			// get back what's immediately available
			HashComputingInputStream hashCalculator = new HashComputingInputStream(input);

			// read may return fewer bytes than asked for, so this keeps filling until the buffer
			// is full or end of stream is seen.
			while (lengthSoFar!=content.length && r!=-1)
			{
				// Every byte goes through hashCalculator, on both the memory path and the file
				// path, so the hash covers the whole stream.
				r = hashCalculator.read(content, lengthSoFar, (content.length-lengthSoFar));
				if (r!=-1)
					lengthSoFar+=r;
			}
			// r is -1 only when end of stream came before the buffer filled. A stream of exactly
			// 32768 bytes still takes the file path.
			if (r==-1)
			{
				// whole stream has been consumed: wrap the in-memory content with a new byte array
				// input stream
				newInput = new ByteArrayInputStream(content, 0, lengthSoFar);
				length=lengthSoFar;
			}
			else
			{
				// We have read what we could.  Now copy the old one to a file.
				tmpFile = File.createTempFile( "blob", null );
				FileOutputStream out = new FileOutputStream( tmpFile );
				BufferedOutputStream bufOut = new BufferedOutputStream( out, 32000 );
				try
				{
					// The buffer is full here, so all of it is written before the loop reuses it
					// from offset 0.
					bufOut.write( content, 0, content.length );
					length = content.length;
					for ( int numbytes = hashCalculator.read(content); numbytes>-1; numbytes = hashCalculator.read(content)) 
					{
						// This is a running total. For example, a 42768-byte stream gives 32768 +
						// 10000 = 42768.
						length+=numbytes;
						bufOut.write( content, 0, numbytes);
					}
				}
				finally
				{
					// A failed final flush fails the run, so a short file is never handed out.
					bufOut.close();
				}
				// The file is opened only after bufOut is closed, so every buffered byte is
				// already on disk.
				newInput = new BufferedInputStream( new FileInputStream( tmpFile ) );
			}
			// Set only after the whole stream has been read, whichever path was taken.
			contentHashCode = new HashCode(hashCalculator.getHash());
		}
		catch ( IOException e )
		{
			// Reset so the getters never report a partial length.
			length = -1L;
			throw new TeamRepositoryException( "IO error preprocessing stream", e );
		}
		finally
		{
			try 
			{
				// The constructor's stream is always closed here, whether or not preprocessing
				// succeeded.
				input.close();
			} 
			catch ( IOException e ) // doesn't happen in practice
			{
			}
		}
	}
}
