/*
 * Wraps native encoder functions, loaded from three shared libraries, behind Java methods that
 * turn each native int status into a boolean, with 0 meaning success. The recording manager in
 * this document drives it in a fixed order: startTranscode once, then wavTranscodeAAC for each
 * cached PCM file, then finishTranscode.
 */
package com.cyvolio.fastpass.hp.record;

public class AudioEnconder {
	
	static{ 
		// The libraries load in this order when the class is first initialised; if any of them
		// cannot be found, loadLibrary throws UnsatisfiedLinkError and the class cannot be used.
		System.loadLibrary("xl_acc_encoder");
		System.loadLibrary("xl_fastpass_acc_encoder");
		System.loadLibrary("fasspass_audioEncoder");
		} 

	private native int setOuputFile(String outputPath);
	public boolean setAACFilePath(String path){
		return (this.setOuputFile(path) == 0)?true:false;
	}
	private native int putStreamInFile(byte[] PCMbuffer);
	public boolean putDateInFile(byte[] PCMbuffer){
		return(this.putStreamInFile(PCMbuffer) == 0)?true:false;
	}
	private native int finishFileEncode();
	public boolean FinishEncode(){
		return (this.finishFileEncode() == 0)?true:false;
	}
	
	private native int openFilePutDate();
	public boolean openFileInStream(){
		return (this.openFilePutDate() == 0)?true:false;
	}
	
	private native int setAudioDateFile(String dataDir);
	public boolean openAudioDateFile(String outputPath){
		return (this.setAudioDateFile(outputPath) == 0)?true:false;
	}
	
	private native int openEncodeHandler(String outputPath);
	public boolean startTranscode(String outputPath){
		return (this.openEncodeHandler(outputPath) == 0)?true:false;
	}
	
	private native int closeEncodeHandler();
	public void finishTranscode(){
		this.closeEncodeHandler();
	}
	
	private native int fileEncodeProcess();
	public boolean transcodeProcess(){
		
		return (this.fileEncodeProcess() == 0)?true:false;
	}
	
	private native int putFileDate(String wavFilePath);
	public boolean writeFileDate(String wavFilePath){
		return (this.putFileDate(wavFilePath) == 0)?true:false;
	}
	private native int stopProccess();
	public boolean stopTranscodeProcess(){
		return (this.stopProccess() == 0)?true:false;
	}
	
	private native int wavTranscodeAAC(long startPoint,int recordTime,String wavFilePath,String outputPath);
	public boolean audioFileTranscodeAACFile(long startPoint,int recordTime,String wavFilePath, String outputPath){
		return (this.wavTranscodeAAC(startPoint, recordTime, wavFilePath, outputPath)  == 0)? true:false;
	}
	
	private native int encode2AAC(String inputDir);
	/**
	 * Unlike the other wrappers, this overload and finishTranscode drop the native status, so
	 * callers cannot see an encode failure.
	 */
	public void wavTranscodeAAC(String inputDir){
		encode2AAC(inputDir);
	}
}
