package kd.bd.assistant.helper;

import java.util.List;

/**
 * One page of the bank-branch download (new interface).
 */
public class BeBankResponseEntity {
    /**
     * The branches of this one page.
     */
    public List<BeBank> data;
}
