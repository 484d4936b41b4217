/*
 * Static access to the message bundle of the ETL flow designer, either without or with an explicit
 * locale. The class cannot be instantiated.
 */
package com.quatafen.ide.dft.etl.resources;

import com.quatafen.common.MessageManager;

import java.util.Locale;

/**
 * ETL流程设计的语言资源
 *
 */
public class EtlMessage {
	private EtlMessage() {
	}

	public static MessageManager get() {
		return MessageManager.getManager("com.quatafen.ide.dft.etl.resources.etlMessage");
	}

	public static MessageManager get(Locale locale) {
		return MessageManager.getManager("com.quatafen.ide.dft.etl.resources.etlMessage", locale);
	}
}
