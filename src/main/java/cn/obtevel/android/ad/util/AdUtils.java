package cn.obtevel.android.ad.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.util.Log;

import cn.obtevel.android.ad.AdCallback;

import java.security.MessageDigest;

/**
 * <p>
 * 实用工具类定义了工具类方法 记录类日志打印方法
 * </p>
 */

public final class AdUtils {

	/**
	 * <pre>
	 * 沿父Activity向上查找最顶层的Activity,
	 * 并以其创建一个AlertDialog.Builder对象。
	 * </pre>
	 * 
	 * @param context
	 */
	public static AlertDialog.Builder createDialogBuilder(final Context context) {
		// The context must be an Activity, or this cast throws ClassCastException. The loop
		// follows getParent up to the topmost Activity, and the dialog is built on that one.
		Context ctx = context;
		while (((Activity) ctx).getParent() != null) {
			ctx = ((Activity) ctx).getParent();
		}
		return new AlertDialog.Builder(ctx);
	}

	/**
	 * 从字节数组中读取int类型值
	 * 
	 * @param data
	 * @param start
	 *            起始偏移位置
	 * @return 读取到的整数值
	 */
	public static int readInt(final byte[] data, final int start) {
		// Reads four bytes big-endian, so 0x01,0x02,0x03,0x04 gives 0x01020304. The & 0xFF stops
		// sign extension: without it, byte -1 would fill the upper bits with ones. Needs start + 3
		// < data.length.
		return (((data[start + 0] & 0xFF) << 24)
				| ((data[start + 1] & 0xFF) << 16)
				| ((data[start + 2] & 0xFF) << 8) | (data[start + 3] & 0xFF));
	}

	/**
	 * 创建一个将使用GET方式的网络请求
	 * 
	 * @param url
	 * @return 返回构造好的网络请求
	 */
	public static BaseRequest newRequest(final String url,
			final AdCallback callback) {
		// A null postData is what makes HttpRequest send a GET. The timeout is 20000 ms, used for
		// both connect and read.
		return newRequest(url, callback, 20000, null);
	}

	/**
	 * 创建网络请求
	 * 
	 * @param url
	 * @param timeout
	 * @param postData
	 */
	public static BaseRequest newRequest(final String url,
			final AdCallback callback, final int timeout,
			final byte[] postData) {
		return new HttpRequest(url, callback, timeout, postData);
	}

	/**
	 * <pre>
	 * 将整形数据写入字节数组
	 * </pre>
	 * 
	 * @param value
	 *            待写入的值
	 * @param data
	 *            目标字节数组
	 * @param start
	 *            起始偏移值
	 */
	public static void writeInt(final int value, final byte[] data,
			final int start) {
		// Inverse of readInt, also big-endian. The byte cast keeps only the low 8 bits of each
		// shift, so 0x01020304 is written as 01, 02, 03, 04.
		data[start + 0] = (byte) (value >> 24);
		data[start + 1] = (byte) (value >> 16);
		data[start + 2] = (byte) (value >> 8);
		data[start + 3] = (byte) value;
	}

	/**
	 * <pre>
	 * 弹出提示框函数 创建一个消息对话框
	 * 点击确定后结束当前Activity
	 * </pre>
	 * 
	 * @param context
	 *            当前调用的上下文
	 * @param title
	 *            消息标题
	 * @param msg
	 *            消息内容
	 */
	public static void showAlert(final Context context, final String title,
			final String msg) {
		// The button finishes the given context, not the topmost Activity the dialog was built on.
		createDialogBuilder(context).setTitle(title).setMessage(msg)
				.setNegativeButton("确定", new FinishClickListener(context)).show();
	}

	/**
	 * <pre>
	 * 调试类相关日志输出
	 * </pre>
	 * 
	 * @param clazz
	 *            输出对象类
	 * @param msg
	 *            输出的消息
	 */
	public static void logDebug(final Object clazz, final String msg) {
		log(clazz, msg, 0);
	}

	/**
	 * 类型相关的日志打印
	 * 
	 * @param clazz
	 * @param msg
	 * @param type
	 *            <ul>
	 *            <li>0:DEBUG日志</li>
	 *            <li>1:ERROR日志</li>
	 *            <li>2:WARNING日志</li>
	 *            <li>3:VERBOSE日志</li>
	 *            </ul>
	 */
	private static void log(final Object clazz, final String msg, final int type) {
		// Every level, including error, is gated on DEBUG for this tag. Android's default tag
		// level is INFO, so nothing is printed unless the tag level is lowered.
		if (Log.isLoggable("UMOBSDK", Log.DEBUG)) {
			String className = "";
			if (clazz != null) {
				// A String is used as the name as given. Any other object gives
				// getClass().toString(), such as "class a.b.Foo", which is cut after the last dot
				// to "Foo".
				if (clazz instanceof String) {
					className = clazz.toString();
				} else {
					className = clazz.getClass().toString();
					className = className.substring(className.lastIndexOf(".") + 1);
				}
			}
			switch (type) {
			case 0:
				Log.d("UMOBSDK", className + ":: " + msg);
				break;
			case 1:
				Log.e("UMOBSDK", className + "::" + msg);
				break;
			case 2:
				Log.w("UMOBSDK", className + "::" + msg);
				break;
			case 3:
				Log.v("UMOBSDK", className + "::" + msg);
				break;
			// Type codes other than 0 to 3 log nothing.
			default:
				break;
			}
		}
	}

	/**
	 * <pre>
	 * 错误相关日志输出
	 * </pre>
	 * 
	 * @param t
	 *            异常类
	 */
	public static void logException(final Throwable t) {
		if (Log.isLoggable("UMOBSDK", Log.DEBUG)) {
			// printStackTrace writes to System.err, so the trace does not appear under this tag.
			t.printStackTrace();
		}
	}

	/**
	 * <pre>
	 * 错误相关日志输出
	 * </pre>
	 * 
	 * @param clazz
	 *            错误类
	 * @param msg
	 *            错误内容
	 */
	public static void logError(final Object clazz, final String msg) {
		log(clazz, msg, 1);
	}

	/**
	 * <pre>
	 * 警告相关日志输出
	 * 
	 * </pre>
	 * 
	 * @param clazz
	 * @param msg
	 */
	public static void logWarning(final Object clazz, final String msg) {
		log(clazz, msg, 2);
	}

	/**
	 *
	 * <pre>
	 * 常规类相关日志输出 
	 * </pre>
	 * 
	 * @param className
	 *            不作转换的处理 使用指定的类名输出
	 * @param msg
	 */
	public static void logMessage(final String className, final String msg) {
		if (Log.isLoggable("UMOBSDK", Log.DEBUG)) {
			Log.d("UMOBSDK", className + ":: " + msg);
		}
	}

	/**
	 * <pre>
	 * 冗溢类相关日志输出 日志级别 verbose
	 * </pre>
	 * 
	 * @param clazz
	 * @param msg
	 */
	public static void logVerbose(final Object clazz, final String msg) {
		log(clazz, msg, 3);
	}

	/**
	 * 日志输出调试模式方式, 直接输出消息内容。
	 * 
	 * @param msg
	 *            消息内容
	 */
	public static void logDebugText(final String msg) {
		if (Log.isLoggable("UMOBSDK", Log.DEBUG)) {
			Log.d("UMOBSDK", msg);
		}
	}

	/**
	 * MD5摘要编码
	 * 
	 * @param string
	 *            要进行摘要的置换码
	 * @return 返回摘要码
	 */
	public static String md5(final String string) {
		// Null, empty input and a failure all return "", so callers cannot tell them apart.
		if (string == null || string.length() == 0) {
			return "";
		}
		try {
			final MessageDigest md5 = MessageDigest.getInstance("MD5");
			md5.reset();
			// Hashing UTF-8 bytes makes the digest independent of the platform default charset.
			md5.update(string.getBytes("UTF-8"));
			final byte[] md5Digest = md5.digest();

			final StringBuilder builder = new StringBuilder();
			for (final byte b : md5Digest) {
				// & 0x00ff maps a negative byte to 0..255. A single digit gets a leading zero, so
				// the result is always 32 lowercase hex characters; byte 0x0a gives "0a".
				final String hexString = Integer.toHexString(b & 0x00ff);
				if (hexString.length() == 1) {
					builder.append("0").append(hexString);
				} else {
					builder.append(hexString);
				}
			}
			return builder.toString();
		} catch (final Exception e) {
			AdUtils.logException(e);
		}
		return "";
	}

	/**
	 * 检查给定的字串是否是一个有效样式的HTML颜色字串
	 * 
	 * @param color
	 *            待检查的HTML颜色字串
	 * @return 是否为一个有效的HTML颜色字串
	 */
	public static boolean isColorValid(final String color) {
		boolean valid = false;
		try {
			// Valid means whatever Color.parseColor accepts without throwing, such as "#RRGGBB" or
			// "#AARRGGBB".
			Color.parseColor(color);
			valid = true;
		} catch (final Exception e) {
			/* 颜色字串无效 */
		}
		return valid;
	}
}
