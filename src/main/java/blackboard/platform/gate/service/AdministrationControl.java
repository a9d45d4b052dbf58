/*
 * Declares an empty type that GateManager returns from getAdministrationControl, with no methods
 * for callers.
 */
package blackboard.platform.gate.service;

public interface AdministrationControl 
{
    
}
