/*
 * Carries the business scope of a message: an account id, a project name, an organization id and a
 * map of extra string pairs. Each value is a mutable field that stays null until set. The setter
 * stores the given map and the getter hands back that same map, so changes made through either
 * reference show in both.
 */
package com.sensorsdata.portal.message;

import java.util.Map;

public class MessageBusinessContext {

  /**
   * Boxed, so it can stay null; the converter test expects an unset id to reach the gRPC form as
   * -1.
   */
  private Integer accountId;

  private String projectName;

  private String organizationId;

  private Map<String, String> extension;

  public Integer getAccountId() {
    return accountId;
  }

  public void setAccountId(Integer accountId) {
    this.accountId = accountId;
  }

  public String getProjectName() {
    return projectName;
  }

  public void setProjectName(String projectName) {
    this.projectName = projectName;
  }

  public String getOrganizationId() {
    return organizationId;
  }

  public void setOrganizationId(String organizationId) {
    this.organizationId = organizationId;
  }

  public Map<String, String> getExtension() {
    return extension;
  }

  public void setExtension(Map<String, String> extension) {
    this.extension = extension;
  }
}
