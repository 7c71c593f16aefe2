/*
 * Holds three bounded pools of 256 each for constraint-solver rows and variables, plus a 32-slot
 * variable array.
 */
package util.pool;

import androidx.constraintlayout.core.SolverVariable;

public class Pools {
    public ObjectPool<androidx.constraintlayout.core.ArrayRow> rowPool = new SimplePool<>(256);

    public ObjectPool<androidx.constraintlayout.core.ArrayRow> finderPool = new SimplePool<>(256);

    public ObjectPool<SolverVariable> variablePool = new SimplePool<>(256);

    public SolverVariable[] variableArray = new SolverVariable[32];
}
