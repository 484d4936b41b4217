// Stand-in for the missing report engine: application settings with the report licence path.
package com.brirotec.report.config;

import com.quatafen.app.config.BrirotecConfig;

public class BrirotecConfigReport extends BrirotecConfig {
	private static final long serialVersionUID = 1L;

	private String reportLicense;

	public String getReportLicense() {
		return reportLicense;
	}

	public void setReportLicense(String file) {
		this.reportLicense = file;
	}
}
