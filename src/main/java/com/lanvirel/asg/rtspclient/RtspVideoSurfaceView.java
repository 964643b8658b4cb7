/*
 * Streams H.264 video from an RTSP server onto this surface. init registers the listener and
 * initVideo stores the URL, credentials and size; startThread then launches a Session thread that
 * runs the setup exchange and afterwards reads the single TCP connection. That read sends
 * interleaved RTP to NAL reassembly and decoding, and puts RTSP answers into a queue. The playback
 * calls hand their requests to the session's own control thread, which writes each one and waits
 * on that queue for the answer. The playback calls do nothing until startThread has created a
 * session, and after one decode error no further frames are decoded in that session.
 */
package com.lanvirel.asg.rtspclient;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.Base64;
import android.util.Log;

import com.lanvirel.asg.util.VideoSurfaceView;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.jcodec.codecs.h264.H264Decoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;

/**
 * Plays an H.264 stream over RTSP: OPTIONS, DESCRIBE, SETUP (RTP interleaved in the RTSP TCP
 * connection), then PLAY, PAUSE and TEARDOWN on request. RTP packets (single NAL units and FU-A)
 * are put back into access units, decoded with jcodec and drawn on the surface; the last frame
 * stays for snapshots. An RTCP BYE is reported.
 */
public class RtspVideoSurfaceView extends VideoSurfaceView {
	private static final String TAG = RtspVideoSurfaceView.class.getSimpleName();
	/**
	 * An Annex B start code, written before every NAL unit so the decoder can split the access
	 * unit.
	 */
	private static final byte[] START_CODE = {0, 0, 0, 1};
	/**
	 * The RTCP packet type for BYE, compared against the second byte of each packet in a compound
	 * RTCP packet.
	 */
	private static final int RTCP_BYE = 203;

	/**
	 * Every callback is delivered through runOnMainThread.
	 */
	public interface OnRtspStateListener {
		void onRtspConnectionFailed(String errorTitle, String errorMessage);

		void onRtspStateInitialised();

		void onRtspStatePlaying();

		void onRtspFailedToDecode();

		void onRtspStateStopped();

		void onRtspStateBye();
	}

	private OnRtspStateListener mListener;
	private String mUrl, mUserName, mPassword;
	private int mWidth, mHeight;
	private Session mSession;

	public RtspVideoSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void init(OnRtspStateListener listener) {
		mListener = listener;
		// Adds this view as the holder's callback, which needs VideoSurfaceView to implement
		// SurfaceHolder.Callback.
		getHolder().addCallback(this);
	}

	/**
	 * Shows a plain grey frame of the stream's size until video arrives.
	 */
	public void setSplashImage(int width, int height) {
		// Allocates width*height pixels at 4 bytes each, e.g. about 3.7 MB for 1280x720.
		Bitmap splash = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		splash.eraseColor(Color.DKGRAY);
		showFrame(splash);
	}

	/**
	 * The URL names the port; the int (0 from the player) and audio are not used here.
	 */
	public void initVideo(String url, String userName, String password, int port, int width, int height, boolean audio) {
		mUrl = url;
		mUserName = userName;
		mPassword = password;
		mWidth = width;
		mHeight = height;
	}

	public synchronized void startThread() {
		// Reads mUrl at this point, so initVideo must run first; a null URL makes URI.create throw
		// in the thread, which reports onRtspConnectionFailed.
		mSession = new Session(mUrl);
		mSession.start();
	}

	public synchronized void stopThread() {
		if (mSession != null) {
			// close sets mClosed before shutting the socket, so the read loop's resulting
			// exception ends in onRtspStateStopped rather than onRtspConnectionFailed.
			mSession.close();
			mSession.interrupt();
		}
	}

	public synchronized void play() {
		if (mSession != null) {
			// The flag changes before the request is queued, so pausePlay and resumePlay see the
			// new state at once, even if PLAY later fails.
			mSession.mPlaying = true;
			mSession.send("PLAY");
		}
	}

	public synchronized void pausePlay() {
		// A pause while already paused does nothing.
		if (mSession != null && mSession.mPlaying) {
			mSession.mPlaying = false;
			mSession.send("PAUSE");
		}
	}

	public synchronized void resumePlay() {
		// Resuming needs a session id from SETUP; before that, or while already playing, the call
		// does nothing.
		if (mSession != null && mSession.mSessionId != null && !mSession.mPlaying) {
			mSession.mPlaying = true;
			mSession.send("PLAY");
		}
	}

	/**
	 * Tears the session down; the listener hears onRtspStateStopped once it has ended.
	 */
	public synchronized void stopPlay() {
		if (mSession != null) {
			mSession.send("TEARDOWN");
		} else {
			// With no session to end, the stopped callback is posted at once.
			runOnMainThread(new Runnable() {
				@Override
				public void run() {
					mListener.onRtspStateStopped();
				}
			});
		}
	}

	/**
	 * Lets go of the ended session and its decoder.
	 */
	public synchronized void dealloc() {
		// Only drops the reference; the thread and the socket are not touched here.
		mSession = null;
	}

	/**
	 * One RTSP session: this thread connects, sets the stream up and then reads the connection;
	 * requests made later are written by a control thread and answered through mResponses.
	 */
	private class Session extends Thread {
		private final String mSessionUrl;
		/**
		 * A single thread keeps PLAY, PAUSE and TEARDOWN in order, each waiting for its answer
		 * before the next is written.
		 */
		private final ExecutorService mControl = Executors.newSingleThreadExecutor();
		/**
		 * readStream fills this with every RTSP answer that arrives after SETUP; send clears it
		 * and takes from it.
		 */
		private final LinkedBlockingQueue<Response> mResponses = new LinkedBlockingQueue<>();
		private final H264Decoder mDecoder = new H264Decoder();
		private final ByteArrayOutputStream mAccessUnit = new ByteArrayOutputStream();
		/**
		 * Non-null only between an FU-A start fragment and its end fragment.
		 */
		private ByteArrayOutputStream mFragment;
		/**
		 * Set from the SDP and replaced whenever SPS or PPS NAL units arrive in the stream.
		 */
		private byte[] mSps, mPps;
		private Socket mSocket;
		private OutputStream mOut;
		private String mControlUrl;
		/**
		 * Written by the session thread after SETUP and read by the control thread; null means
		 * SETUP has not yet answered.
		 */
		private volatile String mSessionId;
		/** Whether PLAY was asked for last, rather than PAUSE. */
		private volatile boolean mPlaying;
		/**
		 * mDecoding marks the first shown frame, mFailed the first decode error, and
		 * mStoppedReported guards against posting onRtspStateStopped twice.
		 */
		private volatile boolean mClosed, mDecoding, mFailed, mStoppedReported;
		/**
		 * Raised before each request, so CSeq starts at 1; request is synchronized because both
		 * threads write through it.
		 */
		private int mCSeq;

		Session(String url) {
			super("rtsp-session");
			mSessionUrl = url;
		}

		@Override
		public void run() {
			try {
				URI uri = URI.create(mSessionUrl);
				mSocket = new Socket();
				// Uses port 554 when the URL names none, and gives up connecting after 10 seconds.
				mSocket.connect(new InetSocketAddress(uri.getHost(), uri.getPort() == -1 ? 554 : uri.getPort()), 10000);
				mOut = mSocket.getOutputStream();
				DataInputStream in = new DataInputStream(new BufferedInputStream(mSocket.getInputStream(), 64 * 1024));
				request("OPTIONS", mSessionUrl, null);
				// Each check throws on any status but 200, and the catch below reports that as a
				// connection failure.
				readResponse(in).check("OPTIONS");
				request("DESCRIBE", mSessionUrl, "Accept: application/sdp\r\n");
				Response describe = readResponse(in).check("DESCRIBE");
				readSdp(describe);
				// Interleaved 0-1 puts RTP on channel 0 and RTCP on channel 1, which is what
				// readStream expects.
				request("SETUP", mControlUrl, "Transport: RTP/AVP/TCP;unicast;interleaved=0-1\r\n");
				Response setup = readResponse(in).check("SETUP");
				// Keeps only the id before any parameters, e.g. "12345678;timeout=60" gives
				// "12345678"; a reply without a Session header throws here.
				mSessionId = setup.mHeaders.get("session").split(";")[0].trim();
				runOnMainThread(new Runnable() {
					@Override
					public void run() {
						mListener.onRtspStateInitialised();
					}
				});
				// Blocks until the connection ends or close is called.
				readStream(in);
			} catch (final Exception e) {
				// A failure after close comes from the socket being shut under the read, so it
				// falls through to the stopped report instead.
				if (!mClosed) {
					Log.w(TAG, "RTSP session failed: " + e);
					close();
					runOnMainThread(new Runnable() {
						@Override
						public void run() {
							mListener.onRtspConnectionFailed("RTSP", e.getMessage() == null ? "Connection failed." : e.getMessage());
						}
					});
					return;
				}
			}
			reportStopped();
		}

		private void reportStopped() {
			if (!mStoppedReported) {
				mStoppedReported = true;
				runOnMainThread(new Runnable() {
					@Override
					public void run() {
						mListener.onRtspStateStopped();
					}
				});
			}
		}

		/**
		 * Writes a request on the control thread and waits for its answer.
		 */
		void send(final String method) {
			mControl.execute(new Runnable() {
				@Override
				public void run() {
					try {
						// Nothing can be sent until SETUP gives an id; until then only TEARDOWN
						// has an effect, ending the connection and reporting the stop directly.
						if (mSessionId == null) {
							if (method.equals("TEARDOWN")) {
								close();
								reportStopped();
							}
							return;
						}
						// Drops answers left from earlier requests so the poll below takes the
						// answer to this one.
						mResponses.clear();
						// PLAY asks for the stream from npt 0 to its open end.
						request(method, mSessionUrl, "Session: " + mSessionId + "\r\n" + (method.equals("PLAY") ? "Range: npt=0.000-\r\n" : ""));
						// The session thread's readStream supplies the answer; this waits up to 10
						// seconds.
						Response response = mResponses.poll(10, TimeUnit.SECONDS);
						if (response == null) {
							throw new IOException(method + " got no answer");
						}
						response.check(method);
						if (method.equals("TEARDOWN")) {
							close();
						}
					} catch (Exception e) {
						Log.w(TAG, method + " failed: " + e);
						// TEARDOWN closes the connection even when it fails, so the session still
						// ends.
						if (method.equals("TEARDOWN")) {
							close();
						}
					}
				}
			});
		}

		void close() {
			mClosed = true;
			mPlaying = false;
			// Queued requests still run, but a later send makes execute throw
			// RejectedExecutionException.
			mControl.shutdown();
			try {
				if (mSocket != null) {
					mSocket.close();
				}
			} catch (IOException e) {
				Log.w(TAG, "close: " + e);
			}
		}

		private synchronized void request(String method, String url, String headers) throws IOException {
			StringBuilder request = new StringBuilder(method).append(' ').append(url).append(" RTSP/1.0\r\n")
					.append("CSeq: ").append(++mCSeq).append("\r\n")
					.append("User-Agent: VHS Viewer\r\n");
			// Basic credentials go with every request, Base64 with NO_WRAP so the header stays on
			// one line.
			if (mUserName != null && mPassword != null) {
				String credentials = mUserName + ":" + mPassword;
				request.append("Authorization: Basic ")
						.append(Base64.encodeToString(credentials.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP)).append("\r\n");
			}
			if (headers != null) {
				request.append(headers);
			}
			// The blank line ends the headers; requests never carry a body.
			request.append("\r\n");
			mOut.write(request.toString().getBytes(StandardCharsets.UTF_8));
			mOut.flush();
		}

		/**
		 * Takes the control URL and the SPS and PPS (sprop-parameter-sets) from the description.
		 */
		private void readSdp(Response describe) {
			// Relative control attributes resolve against Content-Base when the server sends it,
			// otherwise against the request URL.
			String base = describe.mHeaders.containsKey("content-base") ? describe.mHeaders.get("content-base") : mSessionUrl;
			mControlUrl = base;
			boolean video = false;
			for (String line : new String(describe.mBody, StandardCharsets.UTF_8).split("\r?\n")) {
				if (line.startsWith("m=")) {
					// Only attributes after an m=video line and before the next m= line are read,
					// so the control and fmtp lines of other media are ignored.
					video = line.startsWith("m=video");
				} else if (video && line.startsWith("a=control:")) {
					String control = line.substring(10).trim();
					if (control.startsWith("rtsp://")) {
						mControlUrl = control;
					} else if (!control.equals("*")) {
						mControlUrl = base + (base.endsWith("/") ? "" : "/") + control;
					}
				} else if (video && line.startsWith("a=fmtp:") && line.contains("sprop-parameter-sets=")) {
					// 21 is the length of "sprop-parameter-sets="; the value stops at the next
					// ';', its first comma-separated item is the SPS and its second the PPS.
					String sets = line.substring(line.indexOf("sprop-parameter-sets=") + 21).split(";")[0];
					String[] parts = sets.split(",");
					mSps = Base64.decode(parts[0], Base64.DEFAULT);
					if (parts.length > 1) {
						mPps = Base64.decode(parts[1], Base64.DEFAULT);
					}
				}
			}
		}

		private Response readResponse(DataInputStream in) throws IOException {
			String status = readLine(in);
			// Skips blank lines left before a status line.
			while (status != null && status.isEmpty()) {
				status = readLine(in);
			}
			if (status == null) {
				throw new IOException("connection closed");
			}
			return readResponse(in, status);
		}

		private Response readResponse(DataInputStream in, String status) throws IOException {
			Response response = new Response();
			// "RTSP/1.0 200 OK" gives status 200 and reason "OK"; the limit of 3 keeps spaces
			// inside the reason.
			String[] parts = status.split(" ", 3);
			response.mStatus = Integer.parseInt(parts[1]);
			response.mReason = parts.length > 2 ? parts[2] : "";
			String line;
			while ((line = readLine(in)) != null && !line.isEmpty()) {
				int colon = line.indexOf(':');
				if (colon > 0) {
					// Names are lowercased so lookups like "session" and "content-length" match in
					// any case; a repeated header keeps its last value.
					response.mHeaders.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
				}
			}
			String length = response.mHeaders.get("content-length");
			// Without Content-Length the body is empty; otherwise readFully blocks until the whole
			// body has arrived.
			response.mBody = new byte[length == null ? 0 : Integer.parseInt(length)];
			in.readFully(response.mBody);
			return response;
		}

		/**
		 * Reads the connection until it closes: '$' starts an interleaved RTP or RTCP packet,
		 * anything else an RTSP answer.
		 */
		private void readStream(DataInputStream in) throws IOException {
			while (!mClosed) {
				int first = in.read();
				if (first == -1) {
					return;
				}
				if (first == '$') {
					int channel = in.readUnsignedByte();
					// An interleaved frame is '$', one channel byte, a two-byte big-endian length,
					// then the packet.
					byte[] packet = new byte[in.readUnsignedShort()];
					in.readFully(packet);
					if (channel == 0) {
						onRtp(packet);
					} else if (channel == 1) {
						onRtcp(packet);
					}
				} else {
					// The first byte has already been read, so it is put back in front of the rest
					// of the status line.
					String status = (char) first + readLine(in);
					mResponses.add(readResponse(in, status));
				}
			}
		}

		private void onRtcp(byte[] packet) {
			int offset = 0;
			// Each RTCP length field counts 32-bit words minus one, so a length of 6 moves on 28
			// bytes.
			while (offset + 4 <= packet.length) {
				if ((packet[offset + 1] & 0xFF) == RTCP_BYE) {
					runOnMainThread(new Runnable() {
						@Override
						public void run() {
							mListener.onRtspStateBye();
						}
					});
					return;
				}
				offset += (((packet[offset + 2] & 0xFF) << 8 | (packet[offset + 3] & 0xFF)) + 1) * 4;
			}
		}

		/**
		 * Puts H.264 NAL units back together from RTP (single units and FU-A); the marker bit
		 * ends an access unit, which is then decoded.
		 */
		private void onRtp(byte[] packet) {
			// Needs the 12-byte fixed header and at least one payload byte.
			if (packet.length < 13) {
				return;
			}
			int csrcCount = packet[0] & 0x0F;
			// Skips 4 bytes per CSRC; with the extension bit set it also skips 4 header bytes plus
			// 4 per extension word, e.g. 12 bytes for a length of 2.
			int offset = 12 + 4 * csrcCount;
			if ((packet[0] & 0x10) != 0) {
				offset += 4 + 4 * ((packet[offset + 2] & 0xFF) << 8 | (packet[offset + 3] & 0xFF));
			}
			boolean marker = (packet[1] & 0x80) != 0;
			// Type 28 is FU-A and 1 to 23 are single NAL units; any other type, such as
			// aggregation packets, is skipped.
			int nalType = packet[offset] & 0x1F;
			if (nalType == 28) {
				int header = packet[offset + 1] & 0xFF;
				if ((header & 0x80) != 0) {
					mFragment = new ByteArrayOutputStream();
					// On the start bit, rebuilds the NAL header from the indicator's top three
					// bits and the FU header's type bits, e.g. indicator 0x7C with header 0x85
					// gives 0x65.
					mFragment.write((packet[offset] & 0xE0) | (header & 0x1F));
				}
				// A fragment that arrives without its start is dropped, since mFragment is null.
				if (mFragment != null) {
					mFragment.write(packet, offset + 2, packet.length - offset - 2);
					if ((header & 0x40) != 0) {
						addNal(mFragment.toByteArray());
						mFragment = null;
					}
				}
			} else if (nalType >= 1 && nalType <= 23) {
				byte[] nal = new byte[packet.length - offset];
				System.arraycopy(packet, offset, nal, 0, nal.length);
				addNal(nal);
			}
			// The marker bit closes the frame, which is decoded only if some NAL unit was
			// collected.
			if (marker && mAccessUnit.size() > 0) {
				decode(mAccessUnit.toByteArray());
				mAccessUnit.reset();
			}
		}

		private void addNal(byte[] nal) {
			// SPS (7) and PPS (8) are stored, not written; they are put back before each IDR slice
			// (5), so every key frame carries its parameters.
			int type = nal[0] & 0x1F;
			if (type == 7) {
				mSps = nal;
			} else if (type == 8) {
				mPps = nal;
			} else {
				if (type == 5 && mSps != null && mPps != null) {
					mAccessUnit.write(START_CODE, 0, 4);
					mAccessUnit.write(mSps, 0, mSps.length);
					mAccessUnit.write(START_CODE, 0, 4);
					mAccessUnit.write(mPps, 0, mPps.length);
				}
				mAccessUnit.write(START_CODE, 0, 4);
				mAccessUnit.write(nal, 0, nal.length);
			}
		}

		private void decode(byte[] accessUnit) {
			// After the first failure, later frames are skipped for the rest of the session, so
			// the listener hears onRtspFailedToDecode once.
			if (mClosed || mFailed) {
				return;
			}
			Bitmap bitmap;
			// The buffer is rounded up to whole macroblocks, e.g. 1920x1080 becomes 1920x1088.
			try {
				// H.264 codes whole 16x16 macroblocks; the picture is cropped to the visible size.
				Picture picture = mDecoder.decodeFrame(ByteBuffer.wrap(accessUnit), Picture.create((mWidth + 15) & ~15, (mHeight + 15) & ~15, ColorSpace.YUV420J).getData());
				// A frame that yields no picture counts as a decode failure.
				if (picture == null) {
					throw new IOException("no picture in frame");
				}
				bitmap = toBitmap(picture);
			} catch (Exception e) {
				Log.w(TAG, "decode failed: " + e);
				mFailed = true;
				runOnMainThread(new Runnable() {
					@Override
					public void run() {
						mListener.onRtspFailedToDecode();
					}
				});
				return;
			}
			showFrame(bitmap);
			// onRtspStatePlaying is posted only for the session's first shown frame.
			if (!mDecoding) {
				mDecoding = true;
				runOnMainThread(new Runnable() {
					@Override
					public void run() {
						mListener.onRtspStatePlaying();
					}
				});
			}
		}
	}

	/**
	 * YUV 4:2:0 (jcodec keeps samples less 128) to an ARGB bitmap of the picture's visible size.
	 */
	private static Bitmap toBitmap(Picture picture) {
		int width = picture.getCroppedWidth();
		int height = picture.getCroppedHeight();
		byte[] y = picture.getPlaneData(0);
		byte[] u = picture.getPlaneData(1);
		byte[] v = picture.getPlaneData(2);
		// The strides are the padded plane widths, which can exceed the cropped width read above.
		int stride = picture.getPlaneWidth(0);
		int chromaStride = picture.getPlaneWidth(1);
		int[] pixels = new int[width * height];
		for (int row = 0; row < height; row++) {
			for (int col = 0; col < width; col++) {
				// Adding 128 turns luma back into 0 to 255; chroma stays centred on zero, as the
				// formulas below need.
				int luma = y[row * stride + col] + 128;
				int cb = u[(row >> 1) * chromaStride + (col >> 1)];
				int cr = v[(row >> 1) * chromaStride + (col >> 1)];
				// Full-range conversion for YUV420J, e.g. luma 100 with cr 50 gives red 100 + 70 =
				// 170.
				int r = clamp(luma + (int) (1.402f * cr));
				int g = clamp(luma - (int) (0.344f * cb + 0.714f * cr));
				int b = clamp(luma + (int) (1.772f * cb));
				pixels[row * width + col] = 0xFF000000 | r << 16 | g << 8 | b;
			}
		}
		return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
	}

	private static int clamp(int value) {
		return value < 0 ? 0 : Math.min(255, value);
	}

	private static final class Response {
		int mStatus;
		String mReason;
		final Map<String, String> mHeaders = new HashMap<>();
		byte[] mBody;

		Response check(String method) throws IOException {
			// Any status other than 200, including other 2xx codes, counts as a refusal.
			if (mStatus != 200) {
				throw new IOException(method + " refused: " + mStatus + " " + mReason);
			}
			return this;
		}
	}
}
