/*
 * Maps USB product ids to reader product types, so that USB discovery can keep only devices whose
 * vendor and product id it recognises. Each constant stores its id, and lookup runs through the
 * declared constants in order.
 */
package com.solvilio.cmbsdk.discovery;

enum DataManProductType {

    DM7500_COM(0x8000),

    DM7500_HID(0x8001),

    DM7500_COM_ESD(0x8002),

    DM7x0_COM(0x8010),

    DM7x0_HID(0x8011),

    DM7x0_COM_ESD(0x8012),

    DM100_COM(0x8020),

    DM100_HID(0x8021),

    DM100_COM_ESD(0x8022),

    DM60_COM(0x8030),

    DM60_HID(0x8031),

    DM60_COM_ESD(0x8032),

    DM8x00_COM(0x8060),

    DM8x00_HID(0x8061),

    DM8x00_COM_ESD(0x8062),

    DM8050_COM(0x8060),

    DM8050_HID(0x8061),

    DM8050_COM_ESD(0x8062),

    BASE_HID(0x8071),

    BASE_COM(0x8073),

    BASE_COM_ESD(0x8074),

    DM300_COM(0x8080),

    DM300_HID(0x8081),

    DM300_COM_ESD(0x8082),

    DM50_COM(0x8090),

    DM50_HID(0x8091),

    DM50_COM_ESD(0x8092),

    DM9x00_COM(0x80A0),

    DM9x00_HID(0x80A1),

    DM9x00_COM_ESD(0x80A2),

    DMAE50_COM(0x80B0),

    DMAE50_HID(0x80B1),

    DMAE50_COM_ESD(0x80B2);

    private int productId;

    DataManProductType(int productId) {
        this.productId = productId;
    }

    static DataManProductType fromProductId(int productId) {
        // The first match in declaration order wins. The DM8050 constants reuse the ids 0x8060 to
        // 0x8062 of the DM8x00 constants, so those ids always resolve to DM8x00 types. An
        // unmatched id gives null.
        for (DataManProductType t : DataManProductType.values()) {
            if (t.productId == productId) {
                return t;
            }
        }
        return null;
    }

}
