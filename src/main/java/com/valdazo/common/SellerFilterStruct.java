/*
 * Holds the tutor-list filter: string ids where "0" means unset, int ids where 0 means unset,
 * display names, page, sort order, location and search text. init clears everything, copies values
 * from a Bundle, then loads host and city from the app settings, and setters adjust single fields
 * afterwards. getTitle joins the chosen names into a label, and toUrlString builds the seller-list
 * request from the ids, page and host. host is transient, so a serializer that honours that
 * modifier leaves it out and it has to be loaded again through resetCityId.
 */
package com.valdazo.common;

import android.app.Activity;
import android.os.Bundle;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * The tutor-list filter. Ids use "0" (or 0) for "no filter". It is kept in the filter history
 * as JSON (JsonSerializationUtil), so every field that matters is a plain instance field.
 */
public class SellerFilterStruct {
	/**
	 * Sort code sent as orderBy; the Distance code also puts a prefix word on the title.
	 */
	public int orderBy;
	/**
	 * Set by init to true when the bundle gave a blockId other than "0".
	 */
	public boolean isBlockSetted;
	/**
	 * One-based page number, put back to 1 by resetAll.
	 */
	public int currPageIndex;

	private String subjectId, subjectName, positionId, positionName, sexId, sexName;
	private String districtId, districtName, blockId, blockName, universityId, universityName;
	private int serviceItemId, destinationLevelId, destinationId, serviceCountryId, serviceProvinceId, serviceCityId;
	private String serviceItemName, destinationName, serviceCountryName, serviceProvinceName, serviceCityName;
	private String latitude, longitude, keyword, sellerName, sellerMobile;
	/**
	 * Loaded from the settings by resetCityId; resetAll leaves it unchanged.
	 */
	private String cityId = "0";
	/**
	 * Server host used by toUrlString; it stays empty until resetCityId runs.
	 */
	private transient String host = "";

	public SellerFilterStruct() {
		resetAll();
	}

	/** Takes the keys the starters put into the launch extras or fragment arguments. */
	public void init(Activity activity, Bundle b) {
		// Clearing first resets the fields the bundle never supplies, such as sexName,
		// districtName and the service country, province and city.
		resetAll();
		if (b != null) {
			orderBy = b.getInt("orderBy", 0);
			subjectId = b.getString("subjectId", "0");
			subjectName = b.getString("subjectName", "");
			positionId = b.getString("positionId", "0");
			positionName = b.getString("positionName", "");
			// The bundle key for this field is sellerSexId.
			sexId = b.getString("sellerSexId", "0");
			districtId = b.getString("districtId", "0");
			blockId = b.getString("blockId", "0");
			blockName = b.getString("blockName", "");
			isBlockSetted = !"0".equals(blockId);
			universityId = b.getString("universityId", "0");
			universityName = b.getString("universityName", "");
			// Arrives as a string and is parsed, so text that is not a number becomes 0.
			serviceItemId = toInt(b.getString("serviceItemId", "0"));
			serviceItemName = b.getString("serviceItemName", "");
			// These two arrive as ints, unlike serviceItemId.
			destinationLevelId = b.getInt("destinationLevelId", 0);
			destinationId = b.getInt("destinationId", 0);
			destinationName = b.getString("destinationName", "");
			keyword = b.getString("keyword", "");
			sellerName = b.getString("sellerName", "");
			sellerMobile = b.getString("sellerMobile", "");
		}
		// Runs even with a null bundle, so host and cityId are refreshed on every init; activity
		// is dereferenced here and must be non-null.
		resetCityId(activity);
	}

	/** Takes the current server and the city chosen in the settings. */
	public void resetCityId(Activity activity) {
		host = Helper.getHostIp(activity);
		// Mode 0 is private mode; a missing key yields "0".
		cityId = activity.getSharedPreferences("SETTINGInfos", 0).getString("cityId", "0");
	}

	public void resetAll() {
		orderBy = 0;
		isBlockSetted = false;
		currPageIndex = 1;
		subjectId = positionId = sexId = districtId = blockId = universityId = "0";
		subjectName = positionName = sexName = districtName = blockName = universityName = "";
		serviceItemId = destinationLevelId = destinationId = serviceCountryId = serviceProvinceId = serviceCityId = 0;
		serviceItemName = destinationName = serviceCountryName = serviceProvinceName = serviceCityName = "";
		latitude = longitude = keyword = sellerName = sellerMobile = "";
	}

	/** The label of this filter in the recent-filter list; "" when nothing is chosen. */
	public String getTitle() {
		StringBuilder sb = new StringBuilder();
		// The Distance sort puts a fixed word before all the names.
		if (orderBy == Define.SellerOrderBy.Distance.getCode()) {
			sb.append("附近");
		}
		// Names are joined in this fixed order, whatever order they were set in. Example: Distance
		// sort, subject "Math" and keyword "exam" give the prefix, a space, Math, a space, exam.
		String[] names = {subjectName, sexName, positionName, districtName, blockName, universityName, serviceItemName,
				destinationName, serviceCountryName, serviceProvinceName, serviceCityName, keyword, sellerName, sellerMobile};
		for (String name : names) {
			if (name != null && name.length() > 0) {
				// A space goes before every part but the first, so the label has no leading or
				// trailing blank.
				sb.append(sb.length() > 0 ? " " : "").append(name);
			}
		}
		return sb.toString();
	}

	/** The seller-list request (API.md 2.13); the caller appends the common parameters. */
	public String toUrlString() {
		// The string ids and the texts are URL-encoded; the int ids and the page go in as plain
		// numbers. host is the value loaded by the last resetCityId call.
		return "https://" + host + "/http/sellerlist?page=" + currPageIndex
				+ "&subjectId=" + enc(subjectId) + "&positionId=" + enc(positionId) + "&sexId=" + enc(sexId)
				+ "&districtId=" + enc(districtId) + "&blockId=" + enc(blockId) + "&universityId=" + enc(universityId)
				+ "&serviceItemId=" + serviceItemId + "&destinationLevelId=" + destinationLevelId
				+ "&destinationId=" + destinationId + "&serviceCountryId=" + serviceCountryId
				+ "&serviceProvinceId=" + serviceProvinceId + "&serviceCityId=" + serviceCityId + "&orderBy=" + orderBy
				+ "&latitude=" + enc(latitude) + "&longitude=" + enc(longitude) + "&keyword=" + enc(keyword)
				+ "&sellerName=" + enc(sellerName) + "&sellerMobile=" + enc(sellerMobile);
	}

	private static String enc(String value) {
		try {
			// null becomes an empty parameter; URLEncoder turns spaces into + and escapes
			// non-ASCII characters as their UTF-8 bytes.
			return value == null ? "" : URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// Every Java platform must support UTF-8, so this branch is not expected to run.
			throw new IllegalStateException(e);
		}
	}

	private static int toInt(String value) {
		try {
			// Accepts an optional sign followed by digits; null, "" or "abc" throw
			// NumberFormatException and give 0.
			return Integer.parseInt(value);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public String getSubjectName() { return subjectName; }
	public String getPositionName() { return positionName; }
	public String getSexName() { return sexName; }
	public String getDistrictName() { return districtName; }
	public String getBlockName() { return blockName; }
	public String getUniversityName() { return universityName; }
	public String getServiceItemName() { return serviceItemName; }
	public String getDestinationName() { return destinationName; }
	public String getServiceCountryName() { return serviceCountryName; }
	public String getServiceProvinceName() { return serviceProvinceName; }
	public String getServiceCityName() { return serviceCityName; }

	/**
	 * Sets the id only; the title reads the name, which needs setSubjectName.
	 */
	public void setSubjectid(String subjectId) { this.subjectId = subjectId; }
	public void setSubjectName(String subjectName) { this.subjectName = subjectName; }
	public void setPositionId(String positionId) { this.positionId = positionId; }
	public void setPositionName(String positionName) { this.positionName = positionName; }
	public void setSex(String sexId) { this.sexId = sexId; }
	public void setSexName(String sexName) { this.sexName = sexName; }
	public void setDistrictId(String districtId) { this.districtId = districtId; }
	public void setDistrictName(String districtName) { this.districtName = districtName; }
	/**
	 * Does not update isBlockSetted, which only init derives.
	 */
	public void setBlockId(String blockId) { this.blockId = blockId; }
	public void setBlockName(String blockName) { this.blockName = blockName; }
	public void setUniversityId(String universityId) { this.universityId = universityId; }
	public void setUniversityName(String universityName) { this.universityName = universityName; }
	public void setServiceItemId(int serviceItemId) { this.serviceItemId = serviceItemId; }
	public void setServiceItemName(String serviceItemName) { this.serviceItemName = serviceItemName; }
	public void setDestinationLevelId(int destinationLevelId) { this.destinationLevelId = destinationLevelId; }
	public void setDestinationId(int destinationId) { this.destinationId = destinationId; }
	public void setServiceCountryId(int serviceCountryId) { this.serviceCountryId = serviceCountryId; }
	public void setServiceCountryName(String serviceCountryName) { this.serviceCountryName = serviceCountryName; }
	public void setServiceProvinceId(int serviceProvinceId) { this.serviceProvinceId = serviceProvinceId; }
	public void setServiceProvinceName(String serviceProvinceName) { this.serviceProvinceName = serviceProvinceName; }
	public void setServiceCityId(int serviceCityId) { this.serviceCityId = serviceCityId; }
	public void setServiceCityName(String serviceCityName) { this.serviceCityName = serviceCityName; }
	public void setLatitude(String latitude) { this.latitude = latitude; }
	public void setLongitude(String longitude) { this.longitude = longitude; }
}
