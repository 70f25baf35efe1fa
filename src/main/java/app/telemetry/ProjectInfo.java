package app.telemetry;

import java.io.Serializable;

/**
 * The signed-in user's rights, from the projects answer's userData. locked has no flag in that
 * answer and stays false.
 */
public class ProjectInfo implements Serializable {
    public final String installerName;
    public final boolean removeAllowed;
    /** Shows the assembly-line button. */
    public final boolean assemblyLineUser;
    /** BIT requests name the customer. */
    public final boolean aqsUser;
    /** Shows the noise rows of the G5 scheduler. */
    public final boolean noiseSupported;
    /** BIT requests name the customer. */
    public final boolean distributor;
    public final boolean bleEnabled;
    public boolean locked;

    public ProjectInfo(String userName, boolean canRemoveSensor, boolean assemblyLineUser, boolean isAQS, boolean technicianAdvanced,
            boolean isDistributor, boolean installerBle) {
        this.installerName = userName;
        this.removeAllowed = canRemoveSensor;
        this.assemblyLineUser = assemblyLineUser;
        this.aqsUser = isAQS;
        this.noiseSupported = technicianAdvanced;
        this.distributor = isDistributor;
        this.bleEnabled = installerBle;
    }
}
