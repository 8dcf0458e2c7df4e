package com.melnofen.community.wcs.bottombar

/**
 * Organization types used by the setup wizard.
 */
class WizardOrgTypes : HashSet<String>() {
    /**
     * Exact uppercase strings; contains checks must match case exactly.
     */
    init {
        this.add("DISTRICT")
        this.add("HIGH")
        this.add("MIDDLE")
        this.add("ELEMENTARY")
    }
}
