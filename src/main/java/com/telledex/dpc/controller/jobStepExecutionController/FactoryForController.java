/*
 * Creates the controller that executes a given job step class. Two static maps are filled once
 * when the class loads. One links each job step class to a controller class, and the other links
 * some job step classes to an install or uninstall type. getController looks up the controller
 * class, calls its public constructor that takes a Context, passing the factory's context, and
 * sets the type before returning the controller.
 */
package com.telledex.dpc.controller.jobStepExecutionController;

import android.content.Context;

import com.telledex.dpc.controller.constants.JobStepTypeEnum;

import java.lang.reflect.Constructor;
import java.util.HashMap;

import org.tinylog.Logger;

public class FactoryForController
{

    /**
     * Several controllers register two keys, such as ControllerAppHandling for install and
     * uninstall steps, so one controller class can be the value for more than one key; a repeated
     * key would replace the earlier entry.
     */
    private static HashMap<Class, Class> jobstepToControllerDict = new HashMap<Class, Class>();
    /**
     * Holds only the uninstall mappings and the app install class; getType treats any class not
     * listed here as INSTALL.
     */
    private static HashMap<Class, JobStepTypeEnum> jobstepToTypeDict = new HashMap<Class, JobStepTypeEnum>();

    private Context context;

    static
    {
        jobstepToControllerDict.put(ControllerDummy.SUPPORTED_JOBSTEP_CLASS, ControllerDummy.class);
        jobstepToControllerDict.put(ControllerHwInventory.SUPPORTED_JOBSTEP_CLASS, ControllerHwInventory.class);
        jobstepToControllerDict.put(ControllerSwInventory.SUPPORTED_JOBSTEP_CLASS, ControllerSwInventory.class);
        jobstepToControllerDict.put(ControllerAppHandling.SUPPORTED_JOBSTEP_CLASS_INSTALL, ControllerAppHandling.class);
        jobstepToControllerDict.put(ControllerAppHandling.SUPPORTED_JOBSTEP_CLASS_UNINSTALL, ControllerAppHandling.class);
        jobstepToControllerDict.put(ControllerRestrictionProfile.SUPPORTED_JOBSTEP_CLASS_INSTALL, ControllerRestrictionProfile.class);
        jobstepToControllerDict.put(ControllerSecurityProfile.SUPPORTED_JOBSTEP_CLASS_INSTALL, ControllerSecurityProfile.class);
        jobstepToControllerDict.put(ControllerOtherSettingsProfile.SUPPORTED_JOBSTEP_CLASS_INSTALL, ControllerOtherSettingsProfile.class);
        jobstepToControllerDict.put(ControllerProfileUninstall.SUPPORTED_JOBSTEP_CLASS_UNINSTALL, ControllerProfileUninstall.class);
        jobstepToControllerDict.put(ControllerDirectTask.SUPPORTED_JOBSTEP_CLASS, ControllerDirectTask.class);
        jobstepToControllerDict.put(ControllerAppConfigAndPermissions.SUPPORTED_JOBSTEP_CLASS, ControllerAppConfigAndPermissions.class);
        jobstepToControllerDict.put(ControllerAppConfigAndPermissions.SUPPORTED_JOBSTEP_CLASS_UNINSTALL, ControllerAppConfigAndPermissions.class);
        jobstepToControllerDict.put(ControllerWiFi.SUPPORTED_JOBSTEP_CLASS_INSTALL, ControllerWiFi.class);
        jobstepToControllerDict.put(ControllerCertificate.SUPPORTED_JOBSTEP_CLASS_INSTALL, ControllerCertificate.class);
        jobstepToControllerDict.put(ControllerSCEPCertificate.SUPPORTED_JOBSTEP_CLASS_INSTALL, ControllerSCEPCertificate.class);
        jobstepToControllerDict.put(ControllerAPN.SUPPORTED_JOBSTEP_CLASS, ControllerAPN.class);
        jobstepToControllerDict.put(ControllerManageDedicatedDeviceMode.SUPPORTED_JOBSTEP_CLASS, ControllerManageDedicatedDeviceMode.class);
        jobstepToControllerDict.put(ControllerExecuteCommands.SUPPORTED_JOBSTEP_CLASS, ControllerExecuteCommands.class);

        jobstepToTypeDict.put(ControllerAppHandling.SUPPORTED_JOBSTEP_CLASS_INSTALL, JobStepTypeEnum.INSTALL);
        jobstepToTypeDict.put(ControllerAppHandling.SUPPORTED_JOBSTEP_CLASS_UNINSTALL, JobStepTypeEnum.UNINSTALL);
        jobstepToTypeDict.put(ControllerProfileUninstall.SUPPORTED_JOBSTEP_CLASS_UNINSTALL, JobStepTypeEnum.UNINSTALL);
        jobstepToTypeDict.put(ControllerAppConfigAndPermissions.SUPPORTED_JOBSTEP_CLASS_UNINSTALL, JobStepTypeEnum.UNINSTALL);
    }

    public FactoryForController(Context context)
    {
        this.context = context;
    }

    /**
     * Example: ControllerAppHandling.SUPPORTED_JOBSTEP_CLASS_UNINSTALL yields UNINSTALL, while
     * ControllerWiFi.SUPPORTED_JOBSTEP_CLASS_INSTALL has no entry and falls back to INSTALL.
     */
    private static JobStepTypeEnum getType(Class jobstepType) {
        JobStepTypeEnum result = jobstepToTypeDict.get(jobstepType);
        if (result == null)
            return JobStepTypeEnum.INSTALL;
        return result;
    }

    /**
     * Returns null when the job step class is not registered or when reflection fails, for example
     * when a constructor throws, so callers must handle null.
     */
    public AbstractController getController(Class jobstepType)
    {
        Class controllerType = jobstepToControllerDict.get(jobstepType);
        if (controllerType != null) {
            try {
                Constructor<?> constructor;
                // getConstructor matches only a public constructor whose single parameter type is
                // exactly Context; otherwise it throws NoSuchMethodException, which the catch
                // below logs.
                constructor = controllerType.getConstructor(Context.class);

                if (constructor != null) {
                    AbstractController controller = (AbstractController) constructor.newInstance(context);
                    // The type is set after construction, so the controller's constructor cannot
                    // see it yet.
                    controller.setJobStepType(getType(jobstepType));

                    return controller;
                }
            } catch (Exception ex) {
                Logger.error(ex, "Error while calling constructor");
            }
        }

        return null;
    }
}
