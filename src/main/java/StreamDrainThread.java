import java.io.InputStream;

// helper class - reads and discards everything from the given stream
// until it ends, then closes it
public final class StreamDrainThread extends Thread
{
	public InputStream input=null;
	public MediaPlayerThread listener=null;
	
	public StreamDrainThread(InputStream stream)
	{
		input=stream;
	}
	// read the input stream until the end of data
	public final void run()
	{
		try {
			byte[] buffer=new byte[1024];
			while (input.read(buffer,0,buffer.length)!=-1) {}
		}catch (Exception exception){exception.printStackTrace();}
		try { input.close();
		}catch (Exception exception){}
	}
}
