package com.adventnet.crm.security.util;

import java.util.Date;

import org.apache.struts.action.ActionForm;
import org.apache.struts.upload.FormFile;

/**
 * The form of SecurityAction and LicenseAction, and the bean SecurityUtil.getUser and LicenseUtil
 * fill: a user (login name, names, contact and address), the organization, the role, and the
 * fields of a licence order.
 *
 * The getters named after the "User" fields of ReportDBUtil.getFields (FirstName, LastName,
 * Email, Mobile, Fax, Phone, City, Street, State, Country, Zip) are called by reflection from
 * WorkFlowExecutor.processMessage, so they must stay String getters with these names.
 */
public class Details extends ActionForm
{
	/**
	 * Null until the user exists. getUser sets it even for an id with no AaaUser row.
	 */
	private Long userId;
	private Long companyId;
	/**
	 * Holds ORG_ID as text. updateOrganization trims it and parses it as a Long, so it must be a
	 * number when that form is saved.
	 */
	private String orgId;
	/**
	 * The login name SecurityUtil reads when creating or renaming a user; a blank value counts as
	 * not given. getUser fills this field and loginName from the same AaaLogin.NAME.
	 */
	private String j_username;
	/**
	 * When this is blank, sign-up and user creation generate a password instead.
	 */
	private String j_password;
	private String loginName;
	private String firstName;
	private String lastName;
	/**
	 * getUser builds this from the first and last names joined by a space and trimmed. No save
	 * reads it.
	 */
	private String fullName;
	/**
	 * On the organization form a null e-mail leaves the stored address unchanged, while an empty
	 * one clears it.
	 */
	private String email;
	private String phone;
	private String mobile;
	private String fax;
	private String url;
	/**
	 * Address and contact values are trimmed when saved, and a blank value is stored as null.
	 */
	private String street;
	private String city;
	private String state;
	private String country;
	private String zip;
	private String organizationName;
	private String description;
	/**
	 * Parsed with Long.valueOf on save, so a value that is not a number fails the save with a
	 * NumberFormatException.
	 */
	private String role;
	private String roleName;
	private String status;
	/**
	 * Saved only when the upload has a non-blank file name and more than zero bytes. Only the last
	 * part of the file name is kept.
	 */
	private FormFile companyLogo;

	// licence order
	private Long addUsersCount;
	private String paymentMode;
	private Date orderDate;
	private Date subStartDate;
	private Date subExpiryDate;
	private String shipping_street;
	private String shipping_city;
	private String shipping_state;
	private String shipping_country;
	private String shipping_zipcode;
	private FormFile licenseFile;

	public Long getUserId() { return userId; }
	public void setUserId(Long userId) { this.userId = userId; }

	/** Id of the user's organization (AaaOrgUser.ORG_ID); null for a personal account. */
	public Long getCompanyId() { return companyId; }
	public void setCompanyId(Long companyId) { this.companyId = companyId; }

	/** Id of the organization edited on the organization form. */
	public String getOrgId() { return orgId; }
	public void setOrgId(String orgId) { this.orgId = orgId; }

	/** Login name as the sign-up and user forms post it. */
	public String getJ_username() { return j_username; }
	public void setJ_username(String j_username) { this.j_username = j_username; }

	public String getJ_password() { return j_password; }
	public void setJ_password(String j_password) { this.j_password = j_password; }

	public String getLoginName() { return loginName; }
	public void setLoginName(String loginName) { this.loginName = loginName; }

	/**
	 * Called by reflection, so the name and String return type must stay (see the class comment).
	 */
	public String getFirstName() { return firstName; }
	public void setFirstName(String firstName) { this.firstName = firstName; }

	public String getLastName() { return lastName; }
	public void setLastName(String lastName) { this.lastName = lastName; }

	public String getFullName() { return fullName; }
	public void setFullName(String fullName) { this.fullName = fullName; }

	public String getEmail() { return email; }
	public void setEmail(String email) { this.email = email; }

	public String getPhone() { return phone; }
	public void setPhone(String phone) { this.phone = phone; }

	public String getMobile() { return mobile; }
	public void setMobile(String mobile) { this.mobile = mobile; }

	public String getFax() { return fax; }
	public void setFax(String fax) { this.fax = fax; }

	public String getUrl() { return url; }
	public void setUrl(String url) { this.url = url; }

	public String getStreet() { return street; }
	public void setStreet(String street) { this.street = street; }

	public String getCity() { return city; }
	public void setCity(String city) { this.city = city; }

	public String getState() { return state; }
	public void setState(String state) { this.state = state; }

	public String getCountry() { return country; }
	public void setCountry(String country) { this.country = country; }

	public String getZip() { return zip; }
	public void setZip(String zip) { this.zip = zip; }

	public String getOrganizationName() { return organizationName; }
	public void setOrganizationName(String organizationName) { this.organizationName = organizationName; }

	/** Description of the organization on the organization form. */
	public String getDescription() { return description; }
	public void setDescription(String description) { this.description = description; }

	/** The user's role as the id of its AaaRole row (a number in a String, as forms post it). */
	public String getRole() { return role; }
	public void setRole(String role) { this.role = role; }

	/** Display name (AaaRole.DESCRIPTION) of the user's role. */
	public String getRoleName() { return roleName; }
	public void setRoleName(String roleName) { this.roleName = roleName; }

	/** AaaUserStatus.STATUS, "ACTIVE" or "DISABLED"; a checked box posts "on", meaning active. */
	public String getStatus() { return status; }
	public void setStatus(String status) { this.status = status; }

	public FormFile getCompanyLogo() { return companyLogo; }
	public void setCompanyLogo(FormFile companyLogo) { this.companyLogo = companyLogo; }

	public Long getAddUsersCount() { return addUsersCount; }
	public void setAddUsersCount(Long addUsersCount) { this.addUsersCount = addUsersCount; }

	public String getPaymentMode() { return paymentMode; }
	public void setPaymentMode(String paymentMode) { this.paymentMode = paymentMode; }

	public Date getOrderDate() { return orderDate; }
	public void setOrderDate(Date orderDate) { this.orderDate = orderDate; }

	public Date getSubStartDate() { return subStartDate; }
	public void setSubStartDate(Date subStartDate) { this.subStartDate = subStartDate; }

	public Date getSubExpiryDate() { return subExpiryDate; }
	public void setSubExpiryDate(Date subExpiryDate) { this.subExpiryDate = subExpiryDate; }

	public String getShipping_street() { return shipping_street; }
	public void setShipping_street(String shipping_street) { this.shipping_street = shipping_street; }

	public String getShipping_city() { return shipping_city; }
	public void setShipping_city(String shipping_city) { this.shipping_city = shipping_city; }

	public String getShipping_state() { return shipping_state; }
	public void setShipping_state(String shipping_state) { this.shipping_state = shipping_state; }

	public String getShipping_country() { return shipping_country; }
	public void setShipping_country(String shipping_country) { this.shipping_country = shipping_country; }

	public String getShipping_zipcode() { return shipping_zipcode; }
	public void setShipping_zipcode(String shipping_zipcode) { this.shipping_zipcode = shipping_zipcode; }

	public FormFile getLicenseFile() { return licenseFile; }
	public void setLicenseFile(FormFile licenseFile) { this.licenseFile = licenseFile; }
}
