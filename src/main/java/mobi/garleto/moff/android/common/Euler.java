/*
 * Holds heading, attitude and bank angles in the x, y and z slots of a Vector3, with named getters
 * and setters and two text forms. The double overload of set narrows each angle to float before
 * storing it.
 */
package mobi.garleto.moff.android.common;

import org.traxnet.shadingzen.math.Vector3;

public class Euler extends Vector3 {
	
	public float getHeading() {
		return super.getX();
	}
	
	public float getAttitude() {
		return super.getY();
	}
	
	public float getBank() {
		return super.getZ();
	}
	
	public Euler() {
	}
	
	public Euler(float heading, float attitude, float bank) {
		super(heading, attitude, bank);
	}
	
	@Override
	public void set(float heading, float attitude, float bank) {
		super.set(heading, attitude, bank);
	}

	public void set(double heading, double attitude, double bank) {
		super.set((float)heading, (float)attitude, (float)bank);
	}

	public void setHeading(float heading) {
		super.setX(heading);
	}

	public void setBank(float bank) {
		super.setZ(bank);
	}
	
	@Override
	public String toString() {
		// Each "%f" is followed by a literal "f", so (1, 0, 0) prints as "1.000000f, 0.000000f,
		// 0.000000f".
		return String.format("%ff, %ff, %ff", x, y, z);
	}
	
	public String toDegreesString() {
		// Treats the components as radians, so a heading of π/2 prints as "90.00°" with two
		// decimals.
		return String.format("%.2f°, %.2f°, %.2f°", Math.toDegrees(x), Math.toDegrees(y), Math.toDegrees(z));
	}
	
}
