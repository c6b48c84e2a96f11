package com.valsanor.bolt.model;

import com.valsanor.bolt.model.th.AzdoEntitySync;
import com.valsanor.bolt.model.th.WssEnvProperties;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

class AbsModelTest {

    @Test
    void storedModelsAreEqualByIdWithinTheSameClassOnly() {
        WssEnvProperties first = new WssEnvProperties();
        first.setId("7");
        WssEnvProperties second = new WssEnvProperties();
        second.setId("7");
        second.setEnvironmentUrl("https://other.example");
        AzdoEntitySync otherClass = new AzdoEntitySync();
        otherClass.setId("7");

        assertEquals(first, second);
        assertEquals(first.hashCode(), second.hashCode());
        assertNotEquals(first, otherClass);
        second.setId("8");
        assertNotEquals(first, second);
    }
}
