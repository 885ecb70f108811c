/*
 * Reads a header file and a data file and checks that they agree. Load finds each file's charset,
 * keeps the header's first line, counts the data lines, then leaves DataIterator open on the data
 * file for the caller, who closes it with closeDataIterator. Check, run after Load, compares the
 * header's count with DataSize and stores the result in Status.
 */
package com.evtavik.bonus.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.LineIterator;
import org.apache.log4j.Logger;

public class TransferBase {

	static Logger _logger = Logger.getLogger(TransferBase.class);
	public TransferBase() {
		// Until Check runs, Status holds the value Check also reports on an exception.
		Status = Integer.MAX_VALUE;
		DataSize=0;
		this.DataIterator=null;
		this.charsetNameD="";
		this.Header = "";
		this.charsetNameH="";
	}


    public int Status = Integer.MAX_VALUE;

    public int DataSize = 0;

    public String charsetNameD;
    public LineIterator DataIterator = null;

    private String Header;
    private String charsetNameH;
    
    public boolean Load(Path header,Path data){
        try{
			this.charsetNameH=new FileUtil().detectCharset(header.toFile().getPath());
			this.charsetNameD=new FileUtil().detectCharset(data.toFile().getPath());
			// These name prefixes override the detected charset for the data file only.
			if(data.toFile().getName().startsWith("CFMASTER")){
				this.charsetNameD="MS950";
			}

			if(data.toFile().getName().startsWith("LNAPPLY")){ // Big5
				this.charsetNameD="BIG5";
			}
			_logger.info(header.toFile().getName()+"("+this.charsetNameH+")");
			_logger.info(data.toFile().getName()+"("+this.charsetNameD+")");

			// readFirstLine and getDataSize each reassign and close DataIterator, so the caller's
			// iterator must be opened after both.
			Header=readFirstLine(header.toFile(), this.charsetNameH);          
			DataSize=this.getDataSize(data.toFile(), this.charsetNameD);
			
			DataIterator=FileUtils.lineIterator(data.toFile(), this.charsetNameD);

			return true;
		}
		catch(IOException e){
			_logger.error(e);
			e.printStackTrace();
			return false;
		}
    }

    /**
     * Uses and closes the shared DataIterator, ending any read in progress; an empty file gives
     * "".
     */
    public String readFirstLine(File file,String charsetName) throws IOException{
            String line="";

			DataIterator=FileUtils.lineIterator(file, charsetName);          
			if(DataIterator.hasNext()){
				line=DataIterator.nextLine();
			}
			
			this.closeDataIterator();
			return line;
    }

	/**
	 * No empty line follows a final line break, so "a\nb\n" and "a\nb" both count 2.
	 */
	public int getDataSize(File file,String charsetName) throws IOException{
	        //調用FileUtils工具類來讀取文件
	        int lines=0;

			DataIterator=FileUtils.lineIterator(file, charsetName);          
			while(DataIterator.hasNext()){
				DataIterator.nextLine();
				lines++;
			}                
			this.closeDataIterator();        
			return lines;
	}

    public  void closeDataIterator(){
		try{
			if(DataIterator != null){
				DataIterator.close();
			}                
		}
		catch(IOException e){
			_logger.error(e);
			e.printStackTrace();
		}

    }


    // Header must be h bytes long; its last s bytes hold the expected data line count
    public int Check(int h,int s){
        // Status is 1 for a null or wrong-length Header, 3 for a count mismatch, 0 on a match, and
        // Integer.MAX_VALUE on exceptions such as non-digit bytes or s above h. With s=6 and a
        // header ending "000125", 125 data lines give 0.
        try{
            if(Header==null){
                Status = 1;
                return Status;
            }
            else if(Header.getBytes(this.charsetNameH).length!=h){
                Status = 1;
                return Status;
            }

            byte[] target = new byte[s];
            System.arraycopy( Header.getBytes(this.charsetNameH), Header.getBytes(this.charsetNameH).length -  s,target,  0,s );
            int hLines = Integer.parseInt(new String(target,this.charsetNameH));


            if(this.DataSize != hLines){
                Status = 3;
                return Status;
            } 
        }
        catch(Exception e){
			_logger.error(e);
			e.printStackTrace();
            Status = Integer.MAX_VALUE;
            return Status;
        }
        Status = 0;
        return Status;
    }
   
}
