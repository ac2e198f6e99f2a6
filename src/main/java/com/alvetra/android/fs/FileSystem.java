package com.alvetra.android.fs;

import com.alvetra.android.util.Util;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public class FileSystem
{
	private String[] fsNames;
	private int[] fsIndex;
	private byte[] fsBuffer;
	private String fs; //NOME DO ARQUIVO
	
	public FileSystem(String fs)
	{
		this(fs,true);
	}
	
	public  FileSystem(String fs,boolean useNames)
	{
		try
		{
			int i;
			
			DataInputStream fs_in=Util.getResourceStream(fs+".ndx");

			// The index holds one more offset than there are files, so file k spans fsIndex[k] to
			// fsIndex[k+1].
			i=fs_in.readInt()+1; //NUMERO DE ENTRADAS
			if (useNames) fsNames=new String[i]; //NOMES
			fsIndex=new int[i]; //VECTOR DE INDEX
			i=0;
			byte[] string_buffer=null;
			if (useNames) string_buffer=new byte[128];
			while (i<fsIndex.length)
			{
				if (useNames)
				{
					// Each name is prefixed by a single length byte.
					int len=fs_in.read() & 0xff;
					fs_in.readFully(string_buffer,0,len);
					fsNames[i]=new String(string_buffer,0,len);
				}
				fsIndex[i]=fs_in.readInt();
				
				i++;
			}
			string_buffer=null;
			fs_in.close();
		}
		catch (IOException exception){exception.printStackTrace();}
		
		// The data file name is set even if reading the index failed.
		this.fs=fs+".fs";
	}
	
	public void destroy()
	{
		fs=null;
		if (fsNames!=null) for (int i=0;i<fsNames.length;i++) fsNames[i]=null;
		fsNames=null;
		fsIndex=null;
		fsBuffer=null;
	}

	public void preload()
	{
		if (fsBuffer==null)
		{
			// The last offset is the end of the final file, which is the size of the whole data
			// file.
			int len=fsIndex[fsIndex.length-1];
			fsBuffer=new byte[len];
			try
			{
				InputStream in=Util.getResourceAsStream(fs);
				int i=0;
				int offset=0;
				// read may return fewer bytes than requested, so it loops until the buffer is
				// filled or the data file ends.
				while (len>0)
				{
					i=in.read(fsBuffer,offset,len);
					if (i<0) break;
					offset+=i;
					len-=i;
				}
				in.close();
			}catch (IOException exception){exception.printStackTrace();}
		}
	}
	
	public void unload()
	{
		fsBuffer=null;
	}
	
	// Binary search over the sorted file names; -1 if not found
	public int getFileId(String fileName)
	{
		int i0,i1,cmp;
		i0=0;
		i1=fsNames.length-1;
		int i=-1;
		while (i0<=i1)
		{
			i=(i0+i1)>>1;
			
			cmp=fsNames[i].compareTo(fileName);
			if (cmp==0)
			{
				break;
			}
			else
			{
				if (cmp<0)
					i0=i+1;
				else
					i1=i-1;
				// Reset on every miss so that leaving the loop without a match returns -1.
				i=-1;
			}
		}
		return i;
	}
	
	public int getNumFiles()
	{
		return fsIndex.length-1;
	}
	
	public int getFileSize(int fileId)
	{
		// With fsIndex {0,10,25}, file 1 has size 15.
		return fsIndex[fileId+1]-fsIndex[fileId];
	}
	
	//GETS
	public InputStream getFileStream(String fileName)
	{
		return getFileStream(getFileId(fileName));
	}
	
	public InputStream getFileStream(int fileId)
	{
		InputStream in=null;
		// Valid ids are 0 to length-2; any other id, including -1 from a failed lookup, returns
		// null.
		if (fileId>=0 && fileId<=fsIndex.length-2)
		{
			int pos=fsIndex[fileId];
			int size=fsIndex[fileId+1]-pos;
			
			if (fsBuffer==null)
			{
				try
				{
					in=Util.getResourceAsStream(fs);
					while (pos>0)
					{
						long n=in.skip(pos); //PROBLEMA: SKIP NAO SEMPRE PULA TODOS, POR RISCO O WHILE
						// skip may move no bytes: a read then moves one, or at the data's end ends the loop.
						if (n<=0) n=in.read()<0 ? pos : 1;
						pos-=n;
					}
					System.gc();
					in=new FSInputStream(in,size);
				}catch (IOException e){e.printStackTrace();}
			}
			else
				in=new ByteArrayInputStream(fsBuffer,pos,size);
		}
		return in;
	}
}
