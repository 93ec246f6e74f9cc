package com.telledex.dpc.controller.constants;

/**
 * This class defines the types of Job steps.
 */
public enum JobStepTypeEnum {
    /**
     * Only these two step types exist; nothing here models an update.
     */
    INSTALL,
    UNINSTALL
}
