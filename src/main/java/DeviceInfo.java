import java.io.InputStream;
import java.util.Hashtable;

import javax.bluetooth.LocalDevice;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Manager;
import javax.microedition.rms.RecordStore;

public final class DeviceInfo {

	public String encodedParams = "";
	public Hashtable infoMap = null;
	public Mutoview mutoview;
	private static char[] base64Alphabet = new char[64];

	public static String base64Encode(String text) {
		byte[] bytes = text.getBytes();
		return new String(base64EncodeChars(bytes, bytes.length))
				.replace('=', '_').replace('\r', '_').replace('\n', '_');
	}

	private static byte[] base64Reverse;
	static {
		char upper = 'A';
		int i;
		for (i = 0; upper <= 'Z'; base64Alphabet[i++] = upper++)
			;
		for (char lower = 'a'; lower <= 'z'; base64Alphabet[i++] = lower++)
			;
		for (char digit = '0'; digit <= '9'; base64Alphabet[i++] = digit++)
			;

		base64Alphabet[i++] = '+';
		base64Alphabet[i] = '/';
		base64Reverse = new byte[128];
		for (i = 0; i < base64Reverse.length; i++)
			base64Reverse[i] = -1;
		for (i = 0; i < 64; i++)
			base64Reverse[base64Alphabet[i]] = (byte) i;
	}

	private static char[] base64EncodeChars(byte[] data, int length) {
		int outPos;
		int dataLength = (length * 4 + 2) / 3;
		char[] out = new char[((length + 2) / 3 * 4)];
		int inPos = outPos = 0;
		while (true) {
			if (inPos < length) {
				int b0 = data[(inPos++)] & 0xFF;
				int b1 = inPos < length ? data[(inPos++)] & 0xFF : 0;
				int b2 = inPos < length ? data[(inPos++)] & 0xFF : 0;
				int s0 = b0 >>> 2;
				int s1 = (b0 & 0x3) << 4 | b1 >>> 4;
				int s2 = (b1 & 0xF) << 2 | b2 >>> 6;
				int s3 = b2 & 0x3F;
				out[(outPos++)] = base64Alphabet[s0];
				out[(outPos++)] = base64Alphabet[s1];
				out[outPos] = (outPos < dataLength)
						? base64Alphabet[s2]
						: '=';
				outPos++;
				out[outPos] = (outPos < dataLength)
						? base64Alphabet[s3]
						: '=';
				outPos++;
				continue;
			} else {
				return out;
			}
		}
	}

	public DeviceInfo(Mutoview mutoview) {
		this.mutoview = mutoview;
		String tie = mutoview.platform + "" + '\036' + "" + mutoview.locale + ""
				+ '\036' + "" + mutoview.userName;
		this.encodedParams = new String(base64EncodeChars(tie.getBytes(),
				tie.getBytes().length));
		this.encodedParams = this.encodedParams.replace('=', '_');
		this.encodedParams = this.encodedParams.replace('\r', '*');
		this.encodedParams = this.encodedParams.replace('\n', '~');

	}

	public final void collectInfo() {
		infoMap = new Hashtable();
		infoMap.put("_from", "Mutoview");
		collectInputLimits();
		collectMemoryInfo();
		collectFileConnectionInfo();
		collectBluetoothInfo();
		collectSystemProperties();
		collectPlayerInfo();
		collectGuiInfo();
		collectClassesBinary();
		checkJava3d();
	}

	public static boolean canOpenStore() {
		RecordStore doneStore = null;
		try {
			doneStore = RecordStore.openRecordStore("cali", false);
			doneStore.closeRecordStore();
			doneStore = null;
			return true;
		} catch (Exception exception) {
			try {
				doneStore.closeRecordStore();
			} catch (Exception exception1) {
			}
			return false;
		}
	}

	public static boolean writeDoneRecord() {
		RecordStore doneStore = null;
		try {
			doneStore = RecordStore.openRecordStore("cali", true);
			byte[] record = "done".getBytes();
			doneStore.addRecord(record, 0, record.length);
			doneStore.closeRecordStore();
			doneStore = null;
			return true;
		} catch (Exception exception) {
			try {
				doneStore.closeRecordStore();
			} catch (Exception exception1) {
			}
			return false;
		}
	}

	private void checkJava3d() {
		try {
			Class.forName("javax.microedition.m3g.Graphics3D");
			this.infoMap.put("_java3d_j3d", "true");
		} catch (Throwable t) {
			this.infoMap.put("_java3d_j3d", "false");
		}
	}

	private void collectInputLimits() {
		String limitView = "";
		TextBox sizeTest = new TextBox("", null, 50267 + 933, TextField.ANY);
		int sizeTestLen = sizeTest.getMaxSize();
		if (50267 + 933 - sizeTestLen != 0) {
			limitView = String.valueOf(sizeTestLen);
		} else {
			limitView = "No Limit";
		}
		String limitView2 = "";
		TextField sizeTest2 = new TextField("", null, 50267 + 933, TextField.ANY);
		int sizeTestLen2 = sizeTest2.getMaxSize();
		if (50267 + 933 - sizeTestLen2 != 0) {
			limitView2 = String.valueOf(sizeTestLen2);
		} else {
			limitView2 = "No Limit";
		}
		infoMap.put("_input_limits_full_screen_input__textbox_", limitView);
		infoMap.put("_input_limits_field_input__textfield_", limitView2);
		RecordStore sizeStore = null;
		try {
			sizeStore = RecordStore.openRecordStore("sizetest", true);
			int sizeStoreLen = sizeStore.getSizeAvailable();
			infoMap.put("_input_limits_rms_capacity__bytes_", sizeStoreLen + "");
		} catch (Exception exception) {
		}
		try {
			sizeStore.closeRecordStore();
		} catch (Exception exception1) {
		}
	}

	private void collectMemoryInfo() {
		infoMap.put("_system_memory_total", ""
				+ Runtime.getRuntime().totalMemory());
		infoMap.put("_system_memory_free", ""
				+ Runtime.getRuntime().freeMemory());
	}

	private void collectFileConnectionInfo() {
		String filePropArray[] = { "fileconn.dir.photos", "fileconn.dir.videos",
				"fileconn.dir.tones", "fileconn.dir.memorycard",
				"fileconn.dir.private", "fileconn.dir.photos.name",
				"fileconn.dir.videos.name", "fileconn.dir.tones.name",
				"fileconn.dir.memorycard.name", "file.separator" };
		for (int i = 0; i < filePropArray.length; i++) {
			try {
				infoMap
						.put("_file_connection_"
								+ filePropArray[i].replace('.', '_'), ""
								+ System.getProperty(filePropArray[i]));
			} catch (Exception e) {
				infoMap.put("_file_connection_"
						+ filePropArray[i].replace('.', '_'), e.getMessage());
			}
		}
	}

	private void collectBluetoothInfo() {
		try {
			Class.forName("javax.bluetooth.LocalDevice");
			this.infoMap.put("_javabluetooth_javabluetooth", "true");
			String bluetoothPropArray[] = {
					"bluetooth.api.version",
					"bluetooth.l2cap.receiveMTU.max",
					"bluetooth.connected.devices.max",
					"bluetooth.connected.inquiry",
					"bluetooth.connected.page",
					"bluetooth.connected.inquiry.scan",
					"bluetooth.connected.page.scan",
					"bluetooth.master.switch",
					"bluetooth.sd.trans.max",
					"bluetooth.sd.attr.retrievable.max" };
			for (int i = 0; i < bluetoothPropArray.length; i++) {
				try {
					infoMap.put("_javabluetooth_"
							+ bluetoothPropArray[i].replace('.', '_'), ""
							+ LocalDevice.getProperty(bluetoothPropArray[i]));
				} catch (Exception e) {
					infoMap.put("_javabluetooth_"
							+ bluetoothPropArray[i].replace('.', '_'), ""
							+ e.getMessage());
				}
			}
		} catch (Throwable t) {
			this.infoMap.put("_javabluetooth_javabluetooth", "false");
		}
	}

	private void collectSystemProperties() {
		String sysPropArray[] = { "microedition.platform",
				"microedition.encoding", "microedition.configuration",
				"microedition.profiles", "microedition.locale",
				"microedition.io.file.FileConnection.version",
				"file.separator", "microedition.pim.version",
				"microedition.commports", "microedition.hostname",
				"microedition.smartcardslots",
				"microedition.location.version",
				"microedition.global.version", "microedition.sip.version",
				"microedition.m3g.version", "microedition.jtwi.version",
				"microedition.chapi.version", "wireless.messaging.sms.smsc",
				"wireless.messaging.mms.mmsc", "supports.video.capture",
				"supports.audio.capture", "supports.recording",
				"audio.encodings", "video.encodings",
				"video.snapshot.encodings", "streamable.contents",
				"supports.mixing", "microedition.media.version",
				"device.model", "software.version", "CHAPI-Version",
				"microedition.satsa.crypto.version",
				"microedition.satsa.apdu.version",
				"microedition.satsa.pki.version", "microedition.amms.version",
				"supports.mediacapabilities", "tuner.modulations",
				"audio.samplerates", "audio3d.simultaneouslocations",
				"camera.orientations", "camera.resolutions",
				"obex.api.version", "microedition.sensor.version",
				"microedition.contactless.version",
				"microedition.payment.version", "microedition.m2g.version",
				"bluetooth.api.version", "wireless.messaging.version",
				"microedition.m2g.svg.version",
				"microedition.m2g.svg.baseProfile",
				"fileconn.dir.landmarks", "fileconn.dir.landmarks.name",
				"xml.jaxp.subset.version", "xml.rpc.subset.version",
				"com.nokia.mid.imei", "com.nokia.mid.imsi",
				"com.nokia.mid.networkid", "com.nokia.mid.networksignal",
				"com.nokia.mid.networkavailability",
				"com.nokia.mid.batterylevel", "com.nokia.mid.countrycode",
				"com.nokia.mid.dateformat", "com.nokia.mid.timeformat",
				"com.nokia.network.access", "com.sonyericsson.flipopen",
				"com.sonyericsson.imei", "com.sonyericsson.jackknifeopen",
				"com.sonyericsson.java.platform"
		};
		for (int i = 0; i < sysPropArray.length; i++) {
			try {
				infoMap.put("_system_"
						+ sysPropArray[i].replace('.', '_').replace('-', '_'),
						"" + System.getProperty(sysPropArray[i]));
			} catch (Exception e) {
			}
		}
	}

	private void collectPlayerInfo() {
		String playerProtocolAry[] = { "file", "http", "https", "datagram",
				"socket", "rtp", "rtsp", "comm", "btspp", "sms", "mms", "ssl",
				"btl2cap", "tcpobex", "btgoep", "irdaobex", "cbs", "capture",
				"phone", "ftp", "udp", "mms", "screen" };
		for (int i = 0; i < playerProtocolAry.length; i++) {
			try {
				String supportedTypes[] = Manager
						.getSupportedContentTypes(playerProtocolAry[i]);
				for (int i2 = 0; i2 < supportedTypes.length; i2++) {
					Object o = infoMap.get("_player_" + playerProtocolAry[i]);
					if (o == null) {
						String types = supportedTypes[i2] + " ";
						infoMap.put("_player_" + playerProtocolAry[i], types);
					} else {
						String types = (String) o;
						types = types + supportedTypes[i2] + " ";
						infoMap.put("_player_" + playerProtocolAry[i], types);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private void collectGuiInfo() {
		SplashCanvas guiTest = new SplashCanvas();
		Font defaultFont = Font.getDefaultFont();
		Font smallFont = Font.getFont(Font.FACE_SYSTEM,
				Font.STYLE_PLAIN, Font.SIZE_SMALL);
		Font mediumFont = Font.getFont(Font.FACE_SYSTEM,
				Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
		Font largeFont = Font.getFont(Font.FACE_SYSTEM,
				Font.STYLE_PLAIN, Font.SIZE_LARGE);
		try {
			infoMap.put("_gui_small_font_height", ""
					+ smallFont.getHeight());
		} catch (Exception exception) {
		}
		try {
			infoMap.put("_gui_medium_font_height", ""
					+ mediumFont.getHeight());
		} catch (Exception exception) {
		}
		try {
			infoMap.put("_gui_large_font_height", ""
					+ largeFont.getHeight());
		} catch (Exception exception) {
		}
		try {
			infoMap.put("_gui_fullscreen_enabled", ""
					+ guiTest.fullScreenEnabled);
		} catch (Exception exception) {
		}
		try {
			infoMap.put("_gui_color_screen", ""
					+ Display.getDisplay(mutoview).isColor());
		} catch (Exception exception) {
		}
		try {
			infoMap.put("_gui_number_of_colors", ""
					+ Display.getDisplay(mutoview).numColors());
		} catch (Exception exception) {
		}
		try {
			infoMap.put("_gui_java_canvas_size", ""
					+ guiTest.getWidth() + "x" + guiTest.getHeight());
		} catch (Exception exception) {
		}
		try {
			infoMap.put("_gui_java_canvas_width", ""
					+ guiTest.getWidth());
		} catch (Exception exception) {
		}
		try {
			infoMap.put("_gui_java_canvas_height", ""
					+ guiTest.getHeight());
		} catch (Exception exception) {
		}
		try {
			infoMap.put("_gui_double_buffered", ""
					+ guiTest.isDoubleBuffered());
		} catch (Exception exception) {
		}
		try {
			infoMap.put("_gui_hasPointerEvents", ""
					+ guiTest.hasPointerEvents());
		} catch (Exception exception) {
		}
		try {
			infoMap.put("_gui_hasPointerMotionEvents", ""
					+ guiTest.hasPointerMotionEvents());
		} catch (Exception exception) {
		}
		try {
			infoMap.put("_gui_font_getBaselinePosition", ""
					+ defaultFont.getBaselinePosition());
		} catch (Exception exception) {
		}
		try {
			infoMap.put("_gui_font_getHeight", ""
					+ defaultFont.getHeight());
		} catch (Exception exception) {
		}
		try {
			infoMap.put("_gui_flashBacklight", ""
					+ Display.getDisplay(mutoview)
							.flashBacklight(0));
		} catch (Exception exception) {
		}
		try {
			infoMap.put("_gui_numAlphaLevels", ""
					+ Display.getDisplay(mutoview).numAlphaLevels());
		} catch (Exception exception) {
		}
		try {
			infoMap.put("_gui_vibrate", ""
					+ Display.getDisplay(mutoview).vibrate(0));
		} catch (Exception exception) {
		}
	}

	// One digit per class name listed in the resource: 1 if the class loads, 0 otherwise
	private void collectClassesBinary() {
		try {
			String version = "1.8";
			infoMap.put("_cali_version", version);
		} catch (Exception exception) {
		}
		StringBuffer classFlags = new StringBuffer();
		String line = "";
		InputStream in = null;
		int ch = 0;
		try {
			in = this.getClass().getResourceAsStream("/classes1.71.txt");
			while ((ch = in.read()) != -1) {
				if ((char) ch == '\n') {
					line = line.replace('\r', ' ');
					line = line.trim();
					try {
						Class.forName(line);
						classFlags.append("1");
					} catch (ClassNotFoundException cnfe) {
						classFlags.append("0");
					}
					line = "";
				} else {
					line += (char) ch + "";
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			in.close();
		} catch (Exception ioe) {
		}
		infoMap.put("_classes_binary", classFlags.toString());
	}

}
