/*
 * A new tax aptitude must take create org 100 and then that org's country, 1.
 */
package kd.bd.assistant.formplugin.taxc;

import static standin.Scripts.assertLog;

import org.junit.jupiter.api.Test;

/** Job TAX1: the tax aptitude form. */
class TaxAptitudesJobsTest {
    @Test
    void newAptitudeTakesTheCountryOfItsCreateOrg() {
        assertLog("tax/aptitudes.txt", "value createorg = 100", "value country = 1");
    }
}
