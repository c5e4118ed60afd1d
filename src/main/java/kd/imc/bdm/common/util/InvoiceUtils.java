/*
 * Exposes the fixed set of digital invoice type codes as a read-only collection.
 */
package kd.imc.bdm.common.util;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

/**
 * 发票种类
 */
public class InvoiceUtils {

    /**
     * 数电票(全面数字化的电子发票)的发票种类：数电专票、数电普票
     */
    private static final Collection<String> ALL_E_INVOICE_TYPES = Collections.unmodifiableList(Arrays.asList("08xdp", "10xdp"));

    /**
     * Returns the same unmodifiable instance on every call, so callers cannot add or remove codes.
     */
    public static Collection<String> getAllEInvoiceType() {
        return ALL_E_INVOICE_TYPES;
    }
}
