/*
 * Models an access-control record as a GenericJson whose @Key fields the Google API client's JSON
 * parser fills from, and writes to, the matching JSON keys. Each setter returns this so calls can
 * be chained. set and clone forward to GenericJson and cast the result back to Acl, so chained
 * calls and copies keep the concrete type.
 */
package com.google.api.services.plus.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

import java.util.List;

public final class Acl extends GenericJson {

  
  @Key
  private String description;

  
  @Key
  private Boolean domainRestricted;

  
  @Key
  private List<PlusAclentryResource> items;

  
  @Key
  private String kind;

  
  public String getDescription() {
    return description;
  }

  
  public Acl setDescription(String description) {
    this.description = description;
    return this;
  }

  
  public Boolean getDomainRestricted() {
    return domainRestricted;
  }

  
  public Acl setDomainRestricted(Boolean domainRestricted) {
    this.domainRestricted = domainRestricted;
    return this;
  }

  
  public List<PlusAclentryResource> getItems() {
    return items;
  }

  
  public Acl setItems(List<PlusAclentryResource> items) {
    this.items = items;
    return this;
  }

  
  public String getKind() {
    return kind;
  }

  
  public Acl setKind(String kind) {
    this.kind = kind;
    return this;
  }

  @Override
  public Acl set(String fieldName, Object value) {
    return (Acl) super.set(fieldName, value);
  }

  @Override
  public Acl clone() {
    return (Acl) super.clone();
  }

}
