/*
 * One static list holds every fetched offer; RequestAppListGateway writes it on the main thread by
 * index.
 */
package com.nd.dianjin.webservice;

import com.nd.dianjin.utility.AppInfo;

import java.util.ArrayList;
import java.util.List;

/** The offers loaded so far, in server order, shared by the offer screen and the banner. */
public class DataModel {

	public static final List<AppInfo> allAppInfoList = new ArrayList<AppInfo>();
}
