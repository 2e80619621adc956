/*
 * Drives the TCP control connection to the p2p server for one P2pClient and its P2pLiveClient
 * manager. When the channel becomes active it records addresses, starts the probe thread and
 * handler once, and sends the device identity; when it closes or fails it clears the client
 * context and stops the whole connection. Incoming cmd-0 packets carry JSON whose integer code
 * selects a branch that updates shared manager state (addresses, forward IDs, the UDP video
 * channel) and then either posts a message to the ProbeHandler or reports to the live listener.
 * Idle events drive heartbeats.
 */
package app.p2p;

import app.rtc.task.SdkLog;

import android.os.HandlerThread;
import android.util.Log;

import com.syrerix.rtc.ISyrerixLiveListener;
import com.syrerix.rtc.SyrerixRtcEngine;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.timeout.IdleState;
import io.netty.handler.timeout.IdleStateEvent;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * p2p-tcp消息通道
 * 处理control连接成功和断开事件
 * 处理服务端返回的消息
 */
public final class ServerCommandHandler extends SimpleChannelInboundHandler<Packet> {
	/**
	 * Client whose context this handler sets when the channel becomes active and clears when it
	 * closes; its manager holds all the state the methods below read and write.
	 */
	public final P2pClient link;

	public ServerCommandHandler(P2pClient query){
		super();
		this.link = query;
	}

	/**
	 * 已连接到p2p服务器
	 */
	@Override
	public final void channelActive(ChannelHandlerContext ctx) throws Exception {
		SdkLog.logger.info("服务端指令通道已激活");
		super.channelActive(ctx);
		// Stored first so that, when link is the manager's control channel, the context check
		// further down already sees this connection.
		link.context = ctx;

		ctx.writeAndFlush(new Packet());
		Channel channel = ctx.channel();
		P2pLiveClient manager = link.manager;
		SocketAddress remoteAddress = channel.remoteAddress();
		SocketAddress localAddress = channel.localAddress();
		// A successful connection resets the retry counter; the server end becomes the relay
		// address and this socket's local end the NAT address.
		manager.retryCount = 0;
		manager.relayAddress = remoteAddress;
		manager.natAddress = localAddress;
		//独立线程实现心跳事件和超时事件
		if (manager.connectThread == null) {
			(manager.connectThread = new HandlerThread("SyrerixRepeatThread")).start();
		}
		// The thread and handler are each created at most once per manager and reused on
		// reconnects; the thread has to be started before getLooper, which returns null for a
		// thread that is not alive.
		if (manager.connectHandler == null) {
			manager.connectHandler = new ProbeHandler(manager, manager.connectThread.getLooper());
		}

		//向服务端发送身份信息(code 100)
		P2pClient client = manager.controlChannel;
		String uid = manager.deviceId;
		String token = manager.deviceName;
		String domain = manager.deviceModel;
		// The identity goes out on the manager's control channel, not necessarily on link, and is
		// skipped while that channel has no context.
		if (client.context != null) {
			HashMap<String, Object> map = new HashMap<>();
			StringMapUtils.putStringPair(100, map, "code", "uid", uid);
			map.put("token", token);
			map.put("domain", domain);
			String json = new JSONObject(map).toString();
			Packet packet = Packet.ofString(json, (String) null);
			client.context.writeAndFlush(packet);
			Locale.getDefault();
			//日志中不输出token
			map.put("token", "***");
			SdkLog.logger.debug("SS-->".concat(new JSONObject(map).toString()));
		}
	}

	/**
	 * 与p2p服务器断开连接
	 */
	@Override
	public final void channelInactive(ChannelHandlerContext ctx) throws Exception {
		SdkLog.logger.info("p2p-udp指令通道已关闭");
		super.channelInactive(ctx);
		// Clearing the context lets the null checks in channelRead0 see that the server connection
		// is gone; stopConnection gets an empty reason here, whereas exceptionCaught passes the
		// cause message.
		ctx.close();
		link.context = null;
		link.manager.stopConnection("");
	}

	/**
	 * Only command 0 is handled: its payload is parsed as a JSON object, copied key by key into a
	 * map, and dispatched on the integer code field; other commands, bad JSON and a missing code
	 * are logged and dropped.
	 */
	@Override
	public final void channelRead0(ChannelHandlerContext ctx, Packet msg) {
		//记录消息来源地址
		msg.remoteAddress = (InetSocketAddress)ctx.channel().remoteAddress();

		P2pLiveClient manager = link.manager;
		short cmd = msg.cmd;
		byte[] payload = msg.payload;
		if (cmd != 0) {
			Log.w("jsLog", "tcp unknown cmd type:" + (int) cmd);
			return;
		}

		HashMap<String, Object> map = new HashMap<>();
		try {
			// Decoded with the platform default charset, which is UTF-8 on Android.
			String json = new String(payload);
			JSONObject object = new JSONObject(json);
			Locale.getDefault();
			Log.i("jsLog", "json<--".concat(json));
			Iterator<String> keys = object.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				// Values keep their org.json types: nested objects stay JSONObject and small whole
				// numbers arrive as Integer, which the casts below depend on.
				map.put(key, object.get(key));
			}
		} catch (JSONException e) {
			Log.w("jsLog", "解析json出错:" + e.getLocalizedMessage());
			return;
		}
		if (!map.containsKey("code")) {
			Log.w("jsLog", "!!!必须携带code字段!!!");
			return;
		}
		// Casting to Integer means code must be a JSON whole number in int range; a quoted number
		// or a value parsed as Long or Double does not pass this cast.
		Integer code = (Integer) map.get("code");
		assert code != null;
		int codeValue = code;
		switch (codeValue) {
			// Device info response: on status 200 the listener gets the device address and, when
			// all four ICE fields are present, the LAN and WAN addresses are stored and the probe
			// handler is restarted with message 3 toward the control server.
			case 13: {
				//设备信息响应
				if (!map.containsKey("status")) {
					Log.w("jsLog", "没有status字段");
					break;
				}
				Integer status = (Integer) map.get("status");
				assert status != null;
				int statusValue = status;
				if (200 == statusValue) {
					ISyrerixLiveListener listener = manager.liveListener;
					if (listener != null) {
						listener.onDeviceAddress(manager.deviceAddress);
					}
					if (map.containsKey("devIp") && map.containsKey("devPort") && map.containsKey("devNatIp")
							&& map.containsKey("devNatPort")) {
						String devIp = (String) map.get("devIp");
						Integer devPort = (Integer) map.get("devPort");
						assert devPort != null;
						String devNatIp = (String) map.get("devNatIp");
						Integer devNatPort = (Integer) map.get("devNatPort");
						assert devNatPort != null;
						manager.lanAddress = new InetSocketAddress(devIp, devPort.intValue());
						manager.wanAddress = new InetSocketAddress(devNatIp, devNatPort.intValue());
						ProbeHandler handler = manager.connectHandler;
						if (handler != null) {
							InetSocketAddress address = null;
							ChannelHandlerContext serverContext = manager.controlChannel.context;
							if (serverContext == null) {
								SdkLog.logger.info("shit");
							} else {
								address = (InetSocketAddress) serverContext.channel().remoteAddress();
							}
							// The probe target is the control server's remote address, or null
							// when the control channel has lost its context.
							handler.targetAddress = address;
							ProbeHandler repeatHandler = manager.connectHandler;
							repeatHandler.retryCount = 0;
							repeatHandler.sendEmptyMessage(3);
						}
					} else {
						Log.w("jsLog", "设备ICE信息不足");
					}
				} else {
					Log.w("jsLog", "CODE_S2C_DEV_INFO_RSP" + statusValue);
					// Error starts at 4 and is kept for status 400; 500 changes it to 8 and any
					// other non-200 status to 0, so 503 reports 0.
					int error = 4;
					if (500 == statusValue) {
						Log.w("jsLog", "<--服务端: 设备连接数已满");
						error = 8;
					} else if (400 == statusValue) {
						Log.w("jsLog", "<--服务端: 设备不在线");
					} else {
						error = 0;
					}
					ISyrerixLiveListener listener = manager.liveListener;
					if (listener != null) {
						listener.onError(error);
					}
				}
				break;
			}
			// Live forward ID response: the ID is shared by manager.liveForwardId and the video
			// channel, then the probe handler restarts with message 4; target is read before the
			// status check only for the failure log.
			case 31: {
				//直播转发ID响应
				String target = (String) map.get("target");
				if (!map.containsKey("status")) {
					Log.w("jsLog", "没有status字段");
					break;
				}
				Integer status = (Integer) map.get("status");
				assert status != null;
				if (200 == status.intValue()) {
					String forwardId = manager.liveForwardId = (String) map.get("forwardId");
					manager.videoChannel.forwardId = forwardId;
					ProbeHandler handler = manager.connectHandler;
					if (handler != null) {
						InetSocketAddress address = null;
						ChannelHandlerContext serverContext = manager.controlChannel.context;
						if (serverContext == null) {
							SdkLog.logger.info("shit");
						} else {
							address = (InetSocketAddress) serverContext.channel().remoteAddress();
						}
						handler.targetAddress = address;
						ProbeHandler repeatHandler = manager.connectHandler;
						repeatHandler.retryCount = 0;
						repeatHandler.sendEmptyMessage(4);
					}
				} else {
					Log.e("jsLog", "服务端：生成转发ID失败 devId:" + target);
				}
				break;
			}
			// The playback forward ID goes into manager.forwardId, kept apart from the live one;
			// failure also closes the video channel before the listener hears
			// CODE_PLAYBACK_REGISTER_FAIL.
			case 37: {
				//SD卡回放转发ID响应
				String target = (String) map.get("target");
				if (!map.containsKey("status")) {
					Log.w("jsLog", "没有status字段");
					break;
				}
				Integer status = (Integer) map.get("status");
				assert status != null;
				if (200 == status.intValue()) {
					manager.forwardId = (String) map.get("forwardId");
					ISyrerixLiveListener listener = manager.liveListener;
					if (listener != null) {
						listener.onDevicePlaybackChannelRegister();
					}
				} else {
					manager.closeVideoChannel();
					Log.e("jsLog", "服务端：生成SD卡转发ID失败 devId:" + target);
					ISyrerixLiveListener listener = manager.liveListener;
					if (listener != null) {
						listener.onError(SyrerixRtcEngine.CODE_PLAYBACK_REGISTER_FAIL);
					}
				}
				break;
			}
			// Expiry is only logged; no forward ID is cleared.
			case 44:
				Log.w("jsLog", "转发ID已失效");
				break;
			case 53: {
				//设备上下线通知
				String target = (String) map.get("target");
				if (!map.containsKey("status")) {
					Log.w("jsLog", "没有status字段");
					break;
				}
				Integer status = (Integer) map.get("status");
				assert status != null;
				int statusValue = status;
				// Pending message 2 on the probe handler is cancelled for both online and offline
				// notices.
				manager.connectHandler.removeMessages(2);
				// Only 0 means offline; any other status value is treated as online.
				if (statusValue == 0) {
					manager.closeVideoChannel();
					Log.w("jsLog", "<--服务端：设备已下线 devId:" + target);
					ISyrerixLiveListener listener = manager.liveListener;
					if (listener != null) {
						listener.onError(SyrerixRtcEngine.CODE_DEVICE_OFFLINE);
					}
				} else {
					Log.i("jsLog", "<--服务端：设备已上线 devId:" + target);
					// In work mode 0 the device is sent code 298 and then the local time; any
					// other mode only informs the listener, with a null message.
					if (manager.workMode == 0) {
						HashMap<String, Object> onlineMap = new HashMap<>();
						onlineMap.put("code", 298);
						manager.controlChannel.forwardJson(target, onlineMap);
						//同步设备时间(本地时区)
						long nowMillis = System.currentTimeMillis();
						int offsetSeconds = TimeZone.getDefault().getOffset(nowMillis) / 1000;
						long nowSeconds = nowMillis / 1000L;
						HashMap<String, Object> timeMap = new HashMap<>();
						timeMap.put("code", 4);
						// unixTimer is UTC seconds plus the zone offset, so it carries local
						// wall-clock seconds: in a +8 h zone the offset is 28,800,000 ms, 28,800
						// s, and 1,700,000,000 becomes 1,700,028,800. getOffset uses the given
						// instant, so daylight saving is included.
						timeMap.put("unixTimer", nowSeconds + offsetSeconds);
						manager.controlChannel.forwardJson(target, timeMap);
					} else {
						ISyrerixLiveListener listener = manager.liveListener;
						if (listener != null) {
							listener.onDeviceMessage(null, target);
						}
					}
				}
				break;
			}
			// UDP service registration response: on 200 the video channel is bound unless already
			// active; 500 reports CODE_P2P_REGISTER_FAIL; other statuses are only logged.
			case 101: {
				//p2p-udp服务注册响应
				if (!map.containsKey("status")) {
					Log.w("jsLog", "没有status字段");
					break;
				}
				Integer status = (Integer) map.get("status");
				assert status != null;
				int statusValue = status;
				if (200 == statusValue) {
					if (manager.videoChannel.isActive()) {
						Log.w("jsLog", "直播通道已经打开");
					} else {
						UdpChannelManager udpManager = manager.videoChannel;
						InetSocketAddress address = null;
						ChannelHandlerContext serverContext = manager.controlChannel.context;
						if (serverContext == null) {
							SdkLog.logger.info("shit");
						} else {
							address = (InetSocketAddress) serverContext.channel().remoteAddress();
						}
						// The UDP relay target is the TCP control server's remote address, or null
						// if that context is gone.
						udpManager.relayAddress = address;
						// Port 0 lets the OS pick a free local port; the bind result is handed to
						// ChannelFailureListener.
						manager.videoChannel.bootstrap.bind(0).addListener(new ChannelFailureListener());
					}
				} else if (500 == statusValue) {
					Log.w("jsLog", "p2p-udp服务注册失败");
					ISyrerixLiveListener listener = manager.liveListener;
					if (listener != null) {
						listener.onError(SyrerixRtcEngine.CODE_P2P_REGISTER_FAIL);
					}
				} else {
					Log.w("jsLog", "未知的p2p注册状态");
				}
				break;
			}
			// Device message relayed by the server: content must be a nested JSON object,
			// flattened into a map whose code decides between passing it to the listener and
			// starting or stopping the live stream.
			case 301: {
				//服务端转发的设备消息
				String target = (String) map.get("target");
				if (!map.containsKey("content")) {
					Log.w("jsLog", "没有content字段");
					break;
				}
				JSONObject content = (JSONObject) map.get("content");
				assert content != null;
				HashMap<String, Object> contentMap = new HashMap<>();
				try {
					Iterator<String> keys = content.keys();
					while (keys.hasNext()) {
						String key = keys.next();
						contentMap.put(key, content.get(key));
					}
				} catch (JSONException e) {
					Log.w("jsLog", "解析content json出错:" + e.getLocalizedMessage());
					return;
				}
				if (!contentMap.containsKey("code")) {
					Log.w("jsLog", "!!!必须携带code字段!!!");
					break;
				}
				Integer contentCode = (Integer) contentMap.get("code");
				assert contentCode != null;
				int contentCodeValue = contentCode;
				// Codes 4 and 201 to 300 inclusive go to the listener; 200 and 301 fall through
				// the checks below and end as unknown.
				if (4 == contentCodeValue || (200 < contentCodeValue && contentCodeValue < 301)) {
					ISyrerixLiveListener listener = manager.liveListener;
					if (listener != null) {
						listener.onDeviceMessage(contentMap, target);
					}
				} else if (contentCodeValue == 0) {
					//停止直播
					UdpChannelManager udpManager = manager.videoChannel;
					ChannelHandlerContext liveContext = udpManager.context;
					// Checked first because Netty's pipeline remove by name throws when that name
					// is absent.
					if (liveContext != null && liveContext.pipeline().toMap()
							.containsKey("HandlerLiveReadTimeout")) {
						udpManager.context.pipeline().remove("HandlerLiveReadTimeout");
					}
					ISyrerixLiveListener listener = manager.liveListener;
					if (listener != null) {
						listener.onLiveStreamStop(target);
					}
				} else if (contentCodeValue == 1) {
					Log.d("jsLog", "open audio not video");
					// Each start mode (1 audio, 2 video, 3 both) resets the live timeout count and
					// installs the read timeout, which addReadTimeoutHandler adds at most once.
					manager.liveTimeoutCount = 0;
					manager.videoChannel.addReadTimeoutHandler();
					ISyrerixLiveListener listener = manager.liveListener;
					if (listener != null) {
						listener.onLiveStreamStart(target);
					}
				} else if (contentCodeValue == 2) {
					Log.d("jsLog", "open video not audio");
					manager.liveTimeoutCount = 0;
					manager.videoChannel.addReadTimeoutHandler();
					manager.qualityScaler.scheduleSend();
					ISyrerixLiveListener listener = manager.liveListener;
					if (listener != null) {
						listener.onLiveStreamStart(target);
					}
				} else if (contentCodeValue == 3) {
					manager.liveTimeoutCount = 0;
					manager.videoChannel.addReadTimeoutHandler();
					DeviceListSender scheduler = manager.qualityScaler;
					// The null check and the scheduling run under the scheduler's monitor, so two
					// entries through here cannot both schedule the task; delay 0 runs it as soon
					// as the video event loop can.
					synchronized (scheduler) {
						if (scheduler.scheduledTask == null) {
							scheduler.scheduledTask = scheduler.context.videoChannel.eventLoopGroup.schedule(scheduler.sendTask,
									0L, TimeUnit.MILLISECONDS);
						}
					}
					ISyrerixLiveListener listener = manager.liveListener;
					if (listener != null) {
						listener.onLiveStreamStart(target);
					}
				} else {
					Log.w("jsLog", "未知的服务端转发指令:" + contentCodeValue);
				}
				break;
			}
			default:
				Log.w("jsLog", "tcp unknown json code:" + codeValue);
				break;
		}
	}

	/**
	 * Any pipeline error closes the connection and stops the manager with the cause's message,
	 * which can be null.
	 */
	@Override
	public final void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
		SdkLog.logger.error("捕捉到服务端指令通道异常:" + cause.toString());
		ctx.close();
		link.manager.stopConnection(cause.getLocalizedMessage());
	}

	/**
	 * 写空闲时发送心跳,读空闲时记录超时
	 */
	@Override
	public final void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
		// IdleStateEvents arrive only if an IdleStateHandler sits earlier in this pipeline; reader
		// idle is just logged and does not close the channel, and other events go on to the next
		// handler.
		if (evt instanceof IdleStateEvent) {
			IdleState state = ((IdleStateEvent) evt).state();
			if (IdleState.WRITER_IDLE == state) {
				ctx.writeAndFlush(Packet.ofHeartbeat());
			} else if (IdleState.READER_IDLE == state) {
				SdkLog.logger.error("请求p2p服务器超时");
			}
		} else {
			super.userEventTriggered(ctx, evt);
		}
	}
}
