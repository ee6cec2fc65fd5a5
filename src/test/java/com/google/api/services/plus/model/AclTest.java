/*
 * Parses an Acl with a nested item through the Jackson factory and checks its fields. It then
 * writes a clone back to JSON and parses it again, and the result must equal the original.
 */
package com.google.api.services.plus.model;

import static org.junit.Assert.assertEquals;

import com.google.api.client.json.jackson2.JacksonFactory;

import org.junit.Test;

public class AclTest {

    @Test
    public void readsAndWritesItsJsonThroughTheParser() throws Exception {
        JacksonFactory factory = JacksonFactory.getDefaultInstance();
        Acl acl = factory.fromString("{\"kind\":\"plus#acl\",\"description\":\"friends\",\"domainRestricted\":true,"
                + "\"items\":[{\"type\":\"person\",\"id\":\"7\"}]}", Acl.class);

        assertEquals("friends", acl.getDescription());
        assertEquals(Boolean.TRUE, acl.getDomainRestricted());
        assertEquals("7", acl.getItems().get(0).getId());
        // Serialising the clone rather than acl itself also checks that the clone carries the
        // fields the comparison looks at.
        assertEquals(acl, factory.fromString(factory.toString(acl.clone()), Acl.class));
    }
}
