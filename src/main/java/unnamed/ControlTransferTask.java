/*
 * Carries out one submit request against a device through host.bridge and answers it with
 * host.sendSubmitReply. Control transfers go to endpoint 0. On any other endpoint, transferType 0
 * writes outData in bulk, and every other type polls a bulk read until data arrives, the device
 * disconnects, the request is cancelled or host.running turns false. On the control path, requests
 * the device rejects may be answered locally, and host.sampleRate is both updated and reported.
 * Every path removes seqnum from host.pendingSubmits in finally. Any exception there triggers a
 * fallback reply with status -32.
 */
package unnamed;

import android.util.Log;

import java.io.OutputStream;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

public final class ControlTransferTask implements Runnable {
	public final int endpoint;
	public final byte[] setupBytes;
	public final int bufferLength;
	public final byte[] outData;
	public final UsbIpServer host;
	public final String deviceName;
	public final OutputStream out;
	public final int seqnum;
	public final int startFrame;
	public final int transferType;
	public final AtomicBoolean cancelled;

	public ControlTransferTask(int endpoint, byte[] setupBytes, int bufferLength, byte[] outData, UsbIpServer host, String deviceName, OutputStream out, int seqnum, int startFrame, int transferType, AtomicBoolean cancelled) {
		this.endpoint = endpoint;
		this.setupBytes = setupBytes;
		this.bufferLength = bufferLength;
		this.outData = outData;
		this.host = host;
		this.deviceName = deviceName;
		this.out = out;
		this.seqnum = seqnum;
		this.startFrame = startFrame;
		this.transferType = transferType;
		this.cancelled = cancelled;
	}

	@Override
	public final void run() {
		int transferResult;
		byte[] responseData = null;
		if (this.endpoint == 0) {
			try {
				// The eight setup bytes are decoded little-endian; bytes 6 and 7 of 0x40,0x00 give
				// wLength 64. A shorter setupBytes throws, and the catch block answers -32.
				int bmRequestType = setupBytes[0] & 0xFF;
				int bRequest = setupBytes[1] & 0xFF;
				int wValue = (setupBytes[2] & 0xFF) | ((setupBytes[3] & 0xFF) << 8);
				int wIndex = (setupBytes[4] & 0xFF) | ((setupBytes[5] & 0xFF) << 8);
				int wLength = (setupBytes[6] & 0xFF) | ((setupBytes[7] & 0xFF) << 8);
				// Both the requested length and the IN buffer size are capped at 16777216 bytes.
				if (wLength > 16777216) {
					wLength = 16777216;
				}
				// Bit 7 of bmRequestType marks device-to-host (IN) transfers under the USB setup
				// packet layout.
				int isIn = ((bmRequestType & 0x80) != 0) ? 1 : 0;
				byte[] buf = null;
				if (isIn != 0) {
					int requestedLength = Math.min(this.bufferLength, 16777216);
					// IN buffers take the larger of wLength and the capped bufferLength. For
					// example, wLength 18 with bufferLength 64 allocates 64 bytes, while
					// bufferLimit stays 18.
					buf = new byte[(wLength < requestedLength) ? requestedLength : wLength];
				} else if (this.outData != null) {
					buf = this.outData;
				} else {
					buf = new byte[wLength];
				}
				// The byte count given to the bridge is wLength, except for an OUT with data,
				// which uses outData's own length.
				int bufferLimit = (isIn != 0 || this.outData == null) ? wLength : this.outData.length;
				// This request pair is also passed to bridge.setInterface (wIndex, then wValue)
				// before the control transfer itself.
				if (isIn == 0 && bmRequestType == 1 && bRequest == 11) {
					host.bridge.setInterface(this.deviceName, wIndex, wValue);
				}
				transferResult = host.bridge.controlTransfer(this.deviceName, bmRequestType, bRequest, wValue, wIndex, buf, bufferLimit);
				// Any negative bridge result becomes status -32.
				int status = (transferResult >= 0) ? 0 : -32;
				// Bits 5 and 6 give the request type (1 is class-specific) and the low five bits
				// give the recipient.
				int requestTypeType = (bmRequestType >> 5) & 0x03;
				int recipient = bmRequestType & 0x1f;

				// The log calls this SET_CUR of the sampling frequency. The 3-byte little-endian
				// payload 0x44,0xAC,0x00 gives 44100 and is stored. Values outside 8000 to 192000
				// are ignored. The rate is recorded even if the device rejected the transfer,
				// since status is not checked here.
				if (isIn == 0 && requestTypeType == 1 && bRequest == 1) {
					int controlSelector = (wValue >> 8) & 0xFF;
					if (controlSelector == 1 && this.outData != null && this.outData.length >= 3) {
						int parsedSR = (this.outData[0] & 0xFF) | ((this.outData[1] & 0xFF) << 8) | ((this.outData[2] & 0xFF) << 16);
						if (parsedSR >= 8000 && parsedSR <= 192000) {
							host.sampleRate = parsedSR;
							Log.i(host.logTag, "Configured sample rate via SET_CUR(SAMPLING_FREQ_CONTROL): " + parsedSR + "Hz");
						}
					}
				}

				boolean isUac = false;
				// Requests the device rejected are answered locally where the reply is known
				if (status != 0) {
					// For a failed OUT, only the 0/9 and 1/11 pairs and class-specific requests
					// become success with 0 bytes; any other failure keeps -32.
					if (isIn == 0) {
						if ((bmRequestType == 0 && bRequest == 9) || (bmRequestType == 1 && bRequest == 11)) {
							isUac = true;
							Log.i(host.logTag, "Emulated success for standard control transfer reqType=0x" + Integer.toHexString(bmRequestType) + " req=0x" + Integer.toHexString(bRequest) + " wVal=" + wValue + " wIdx=" + wIndex);
						} else if (requestTypeType == 1) {
							isUac = true;
							Log.i(host.logTag, "Emulated success for Class-specific SET reqType=0x" + Integer.toHexString(bmRequestType) + " req=0x" + Integer.toHexString(bRequest) + " wVal=" + wValue + " wIdx=" + wIndex);
						}
						if (isUac) {
							transferResult = 0;
							status = 0;
						}
					} else if (requestTypeType == 1) {
						int controlSelector = (wValue >> 8) & 0xFF;
						if (recipient == 1) {
							if (controlSelector == 1) {
								if (buf.length > 0) buf[0] = 0x00;
								// The reported length is clipped to wLength, so a wLength of 0
								// reports 0 bytes even though a byte was written.
								transferResult = 1 <= wLength ? 1 : wLength;
								status = 0;
								Log.i(host.logTag, "Emulated UNMUTED (0x00) for Audio GET_CUR(MUTE_CONTROL)");
							} else if (controlSelector == 2) {
								switch (bRequest) {
									case 130:
										if (buf.length > 0) buf[0] = 0x00;
										if (buf.length > 1) buf[1] = (byte) 0xCE;
										break;
									case 131:
										if (buf.length > 0) buf[0] = 0x00;
										if (buf.length > 1) buf[1] = 0x00;
										break;
									case 132:
										if (buf.length > 0) buf[0] = 0x00;
										if (buf.length > 1) buf[1] = 0x01;
										break;
									default:
										if (buf.length > 0) buf[0] = 0x00;
										if (buf.length > 1) buf[1] = 0x00;
										break;
								}
								// Two bytes chosen by bRequest are written, again clipped to
								// wLength.
								transferResult = 2 <= wLength ? 2 : wLength;
								status = 0;
								Log.i(host.logTag, "Emulated Volume for Audio GET(VOLUME_CONTROL) req=0x" + Integer.toHexString(bRequest));
							} else {
								// For other interface selectors, the buffer is returned unchanged,
								// with its length clipped to bufferLimit.
								transferResult = buf.length;
								transferResult = transferResult <= bufferLimit ? transferResult : bufferLimit;
								status = 0;
								Log.i(host.logTag, "Emulated success for Class Interface GET reqType=0x" + Integer.toHexString(bmRequestType) + " req=0x" + Integer.toHexString(bRequest));
							}
						} else if (recipient == 2 && controlSelector == 1) {
							// The current host.sampleRate is reported as three little-endian
							// bytes; 48000 gives 0x80,0xBB,0x00.
							if (buf.length > 0) buf[0] = (byte) (host.sampleRate & 0xFF);
							if (buf.length > 1) buf[1] = (byte) ((host.sampleRate >> 8) & 0xFF);
							if (buf.length > 2) buf[2] = (byte) ((host.sampleRate >> 16) & 0xFF);
							transferResult = 3 <= wLength ? 3 : wLength;
							status = 0;
							Log.i(host.logTag, "Emulated " + host.sampleRate + "Hz for Endpoint GET_CUR(SAMPLING_FREQ_CONTROL)");
						}
					}
				}

				// Data is attached only for IN transfers with a positive length, trimmed to the
				// bytes actually produced.
				if (isIn != 0 && transferResult > 0) {
					responseData = Arrays.copyOf(buf, transferResult);
				}
				// A negative result is reported as length 0 next to the error status.
				host.sendSubmitReply(this.out, this.seqnum, this.startFrame, this.transferType, this.endpoint, status, (transferResult >= 0) ? transferResult : 0, responseData, 0, 0, null);
			} catch (Exception e) {
				Log.w(host.logTag, "Submit execution error (seqnum=" + this.seqnum + "): " + e.getMessage());
				try {
					host.sendSubmitReply(this.out, this.seqnum, this.startFrame, this.transferType, this.endpoint, -32, 0, null, 0, 0, null);
				} catch (Exception ex2) {
					Log.e(host.logTag, "Failed to send fallback RET_SUBMIT: " + ex2.getMessage());
				}
			} finally {
				// Removing in finally drops the request from pending whether or not a reply could
				// be sent.
				host.pendingSubmits.remove(Integer.valueOf(this.seqnum));
			}
		} else if (this.transferType == 0) {
			try {
				int endpointNum = this.endpoint & 0x7F;
				transferResult = 0;
				// Null or empty outData sends nothing and is reported as success with 0 bytes.
				if (this.outData != null && this.outData.length != 0) {
					transferResult = host.bridge.bulkTransfer(this.deviceName, endpointNum, false, this.outData, this.outData.length, 1500);
				}
				int status = (transferResult >= 0) ? 0 : -32;
				host.sendSubmitReply(this.out, this.seqnum, this.startFrame, this.transferType, this.endpoint, status, (transferResult >= 0) ? transferResult : 0, null, 0, 0, null);
			} catch (Exception e) {
				Log.w(host.logTag, "Submit execution error (seqnum=" + this.seqnum + "): " + e.getMessage());
				try {
					host.sendSubmitReply(this.out, this.seqnum, this.startFrame, this.transferType, this.endpoint, -32, 0, null, 0, 0, null);
				} catch (Exception ex2) {
					Log.e(host.logTag, "Failed to send fallback RET_SUBMIT: " + ex2.getMessage());
				}
			} finally {
				host.pendingSubmits.remove(Integer.valueOf(this.seqnum));
			}
		} else {
			try {
				int endpointNum = this.endpoint & 0x7F;
				int transferLength = Math.min(this.bufferLength, 16777216);
				// The buffer has at least one byte even when bufferLength is below 1, but
				// transferLength itself is passed to the bridge unchanged.
				byte[] buf = transferLength < 1 ? new byte[1] : new byte[transferLength];
				// -1 means the server stopped or the transfer was cancelled
				int status = -1;
				transferResult = -1;

				// Negative results with timeout 100 are retried. The loop ends on the first
				// success, a disconnect, or when the server stops or the request is cancelled.
				while (host.running.get() && !this.cancelled.get()) {
					if (!host.bridge.isDeviceConnected(this.deviceName)) {
						status = -19;
						break;
					}
					transferResult = host.bridge.bulkTransfer(this.deviceName, endpointNum, true, buf, transferLength, 100);
					if (transferResult >= 0) {
						status = 0;
						break;
					}
				}

				// Cancellation is checked after the loop and wins, so a read that completed just
				// before the cancel is dropped and answered with -104.
				if (this.cancelled.get()) {
					host.sendSubmitReply(this.out, this.seqnum, this.startFrame, this.transferType, this.endpoint, -104, 0, null, 0, 0, null);
				} else {
					if (status == 0) {
						if (transferResult > 0) {
							responseData = Arrays.copyOf(buf, transferResult);
						} else {
							// A zero-length read still sends an empty array rather than null.
							responseData = new byte[0];
						}
						host.sendSubmitReply(this.out, this.seqnum, this.startFrame, this.transferType, this.endpoint, 0, transferResult, responseData, 0, 0, null);
					} else {
						// Status -1, left when the server stopped, is sent as -108; a disconnect's
						// -19 is sent as is.
						host.sendSubmitReply(this.out, this.seqnum, this.startFrame, this.transferType, this.endpoint, (status == -1) ? -108 : status, 0, null, 0, 0, null);
					}
				}
			} catch (Exception e) {
				Log.w(host.logTag, "Submit execution error (seqnum=" + this.seqnum + "): " + e.getMessage());
				try {
					host.sendSubmitReply(this.out, this.seqnum, this.startFrame, this.transferType, this.endpoint, -32, 0, null, 0, 0, null);
				} catch (Exception ex2) {
					Log.e(host.logTag, "Failed to send fallback RET_SUBMIT: " + ex2.getMessage());
				}
			} finally {
				host.pendingSubmits.remove(Integer.valueOf(this.seqnum));
			}
		}
	}
}
