package com.quatafen.ide.spl;

/**
 * 输出消息接口
 *
 */
public interface IMessageHandler {
	/**
	 * Receives one progress or status message, for example from resumableDownloadDir when a
	 * handler is supplied.
	 */
	void output(String msg);
}
