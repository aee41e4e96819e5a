/*
 * Sends messages to an HTTP server as GET query parameters and feeds each response body back into
 * the inherited command processing. Each send or reply builds a URL, creates an OkHttp call and
 * runs it on a new thread, because execute() blocks. Replies pass the raw response bytes on to
 * processInput. Sends first check for a successful status and convert the body's "<ESC>" and
 * "<XY>" markup into ESC command bytes.
 */
package com.elmeno.nquire350main.net;

import android.util.Log;

import com.elmeno.nquire350main.utils.NquireLog;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class HttpClientThread extends RemoteCmdThread {
	private final String LOGCAT_TAG = getClass().getSimpleName();
	private String httpserver_name;  //服务器URL
	private String httpRequest_string;
	private static final int SendtoRemoteServer = 0x0;
	OkHttpClient okHttpClient;
	Request request;

    /**
     * init() runs last, so the OkHttp client exists before any send or reply can be issued.
     */
    public HttpClientThread(String server_name, String Request_string, OnRecvRemoteCmdListener listener) {
		super(listener);
		httpserver_name = server_name;
		httpRequest_string = Request_string;
		init();
    }

    private void init() {
    	okHttpClient = new OkHttpClient();
	}

	@Override
	public void run() {
        super.run();
		NquireLog.d(LOGCAT_TAG, "thread start");
	}

    @Override
    public void send2ReomteServer(byte[] msg) {
    	Log.d(LOGCAT_TAG,"send2ReomteServer: byte[]"+msg);
    	new SendMsg2ReomteServer(msg).exec();
    }

    @Override
    public void send2ReomteServer(String msg) {
		Log.d(LOGCAT_TAG,"send2ReomteServer: String"+msg);
		new SendMsg2ReomteServer(msg).exec();
    }

    @Override
    public void reply2ReomteServer(String msg, Object remote) {
		Log.d(LOGCAT_TAG,"reply2ReomteServer: byte[]"+msg);
		new ReplyMsg2ReomteServer(msg).exec();
    }

    @Override
    public void reply2ReomteServer(byte[] msg, Object remote) {
		Log.d(LOGCAT_TAG,"reply2ReomteServer: byte[]"+msg);
		new ReplyMsg2ReomteServer(msg).exec();
    }

	@Override
	public void stopRemoteCmdThread() {
	}

    private class ReplyMsg2ReomteServer {
        String mMsg;
        public ReplyMsg2ReomteServer(String msg) {
           mMsg = msg;
        }

        public ReplyMsg2ReomteServer(byte[] msg) {
           mMsg = new String(msg);
        }

		public void exec(){
			// With server name S, request key k and message m, the URL is S?k=m. The message is
			// appended exactly as given.
			String url = httpserver_name + "?" + httpRequest_string + "=" +mMsg;
			Log.d(LOGCAT_TAG,"url is "+url);
			request = new Request.Builder().url(url).get().build();
			final Call call= okHttpClient.newCall(request);

			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						String responseData = call.execute().body().string();
						Log.d(LOGCAT_TAG,"responseData is "+responseData);
						byte[] recvBuf = responseData.getBytes();
						// The body bytes use the platform default charset and go to processInput
						// with their explicit length, tagged with this thread and the client as
						// the source.
						processInput(recvBuf, recvBuf.length, new RemoteCmdThreadMgr.RemoteCmdSrc(HttpClientThread.this,okHttpClient));
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}).start();
		}
    }

    private class SendMsg2ReomteServer {
        String mMsg;
        public SendMsg2ReomteServer(String msg) {
           mMsg = msg;
        }

        public SendMsg2ReomteServer(byte[] msg) {
           mMsg = new String(msg);
        }

		private void exec(){
			String url = httpserver_name + "?" + httpRequest_string + "=" +mMsg;
			Log.d(LOGCAT_TAG,"url is "+url);
			request = new Request.Builder().url(url).get().build();
			final Call call= okHttpClient.newCall(request);

			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						Response response = call.execute();
						// An error page is not the server's answer, so it is not run as commands.
						if (!response.isSuccessful()) {
							response.close();
							throw new IOException("HTTP " + response.code());
						}
						String responseData = response.body().string();
						Log.d(LOGCAT_TAG,"responseData is "+responseData);
						// The charset comes from a response header literally named "charset", and
						// is "UTF-8" when that header is absent.
						String charset = response.header("charset", "UTF-8");
						Log.d(LOGCAT_TAG, "run: "+charset);
						HttpStr2EcmByte trans = new HttpStr2EcmByte(responseData,charset);
						byte[] value = trans.translate();
						processInput(value, new RemoteCmdThreadMgr.RemoteCmdSrc(HttpClientThread.this,okHttpClient));
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}).start();
		}
    }

    private class HttpStr2EcmByte {
        String mMsg;
        String mcharset;
        public HttpStr2EcmByte(String msg, String charset) {
           mMsg = msg;
           mcharset = charset;
        }
		/**
		 * Concatenates the arrays in argument order into one new array sized to their total
		 * length.
		 */
		private byte[] byteMergerAll(byte[]... values) {
			int length_byte = 0;
			for (int i = 0; i < values.length; i++) {
				length_byte += values[i].length;
			}
			byte[] all_byte = new byte[length_byte];
			int countLength = 0;
			for (int i = 0; i < values.length; i++) {
				byte[] b = values[i];
				System.arraycopy(b, 0, all_byte, countLength, b.length);
				countLength += b.length;
			}
			return all_byte;
		}

		private byte[] byteMergerAll(List<byte[]> values) {
			int length_byte = 0;
			for (int i = 0; i < values.size(); i++) {
				length_byte += values.get(i).length;
			}
			byte[] all_byte = new byte[length_byte];
			int countLength = 0;
			for (int i = 0; i < values.size(); i++) {
				byte[] b = values.get(i);
				System.arraycopy(b, 0, all_byte, countLength, b.length);
				countLength += b.length;
			}
			return all_byte;
		}

		// Converts "<XY>" hex escapes into single bytes, prefixed by ESC (0x1B)
		private byte[] toEscCmdBytes(String string){
			// getBytes uses the platform default charset. Each output byte comes from at least one
			// input byte, plus the leading ESC, so temp.length+1 always has room.
			byte[] temp = string.getBytes();
			byte[] value = new byte[temp.length+1];
			int pos=0;
			System.out.println("strtoneed："+string);
			System.out.println("转化之前为："+Arrays.toString(temp));



			value[pos++] = (byte) 0x1B;

			System.out.println("string.length()="+temp.length);

			int temp_int=0;byte temp_byte=0;

				for (int i=0;i<temp.length;i++){
					// 60 and 62 are '<' and '>'. A four-byte tag "<XY>" becomes one byte.
					if (60==temp[i]){
						if (i+3<temp.length && temp[i+3]==62){
							System.out.println("Enter<>"+temp[i+1]+temp[i+2]+(char)temp[i+1]+(char)temp[i+2]);

							// Each hex digit becomes its value: '0'-'9' give 0-9, 'A'-'Z' give
							// c-64+9 (so 'A' is 10), and any other character gives c-96+9 (so 'a'
							// is 10).
							if ((temp[i+1]>='0')&&(temp[i+1]<='9'))
							{temp_int = temp[i+1]-48;
							temp_byte = (byte)temp_int;
							}else if ((temp[i+1]>='A')&&(temp[i+1]<='Z'))
							{temp_int = temp[i+1]-64+9;
								temp_byte = (byte)temp_int;
							}else
							{temp_int = temp[i+1]-96+9;
								temp_byte = (byte)temp_int;
							}

							byte highNibble = temp_byte;

							if ((temp[i+2]>='0')&&(temp[i+2]<='9'))
							{temp_int = temp[i+2]-48;
								temp_byte = (byte)temp_int;
							}else if ((temp[i+2]>='A')&&(temp[i+2]<='Z'))
							{temp_int = temp[i+2]-64+9;
								temp_byte = (byte)temp_int;
							}else
							{temp_int = temp[i+2]-96+9;
								temp_byte = (byte)temp_int;
							}

							byte lowNibble = temp_byte;

							System.out.println("Enter<>"+highNibble+lowNibble+(pos));
							// For example, "a<41>b" becomes 1B 61 41 62: '4' and '1' combine to
							// 0x41, and the loop resumes after the '>'.
							value[pos++] = (byte)((highNibble&0x0FF)<<4|lowNibble);


							System.out.println("Enter<>"+highNibble+lowNibble+(byte)(highNibble<<4));
							i=i+3;
							continue;
						}else if (i+2<temp.length && temp[i+2]==62) {
							i=i+1;
							continue;
						}else if (i+1<temp.length && temp[i+1]==62) {

							continue;
						}
						// A '<' that opens no tag is copied like any other byte.
						value[pos++] = temp[i];

					}else {
						System.out.println("Enter not <>");
						value[pos++] = temp[i];
					}
				}
			System.out.println("转化之后为 pos="+pos+"："+Arrays.toString(value));
			// Trims the array to the bytes actually written.
			return Arrays.copyOfRange(value,0,pos);
		}

		private byte[] translate() throws UnsupportedEncodingException {
			List<byte[]> cmds = new ArrayList<byte[]>();

		   	// Each piece between "<ESC>" markers becomes one command with its own 0x1B prefix. For
		   	// example, "<ESC>@<ESC>a<31>" gives 1B 40 and 1B 61 31. Text before the first marker
		   	// also gets a prefix.
		   	String[] stringArray = mMsg.split("<ESC>");

			for (String string :stringArray ) {
				System.out.println("拆分之后的各个词汇为："+string);
				// Empty pieces are skipped, such as the one before a leading "<ESC>" or between
				// two adjacent markers, so they never produce a lone 0x1B.
				if ((string==null)||(string.length()==0)){
					continue;
				}
				cmds.add(toEscCmdBytes(string));
			}
			byte[] all_byte = byteMergerAll(cmds);
			System.out.println("合并之后为："+Arrays.toString(all_byte));



		   	return all_byte;
        }
    }
}
