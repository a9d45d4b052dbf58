/*
 * Holds two flags for anonymous grading: whether the setting can be toggled and whether attempts
 * exist. Both start as false until set.
 */
package blackboard.platform.gradebook2.impl;

public class CanToggleAnonymousGradingSettingData {

    private boolean _canToggle = false;
    private boolean _hasAttempts = false;

    public void setCanToggle(boolean canToggle) {
        _canToggle = canToggle;
    }

    public void setHasAttempts(boolean hasAttempts) {
        _hasAttempts = hasAttempts;
    }

    public boolean isCanToggle() {
        return _canToggle;
    }

    public boolean isHasAttempts() {
        return _hasAttempts;
    }
}
