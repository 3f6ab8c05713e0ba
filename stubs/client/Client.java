// Stand-in for the game client, which can't be had here: the class that holds the welcome text.
package client;

public final class Client {
	// A two-slot constant-pool entry for the pool copy to step over.
	static final double ZOOM = 1.5;

	public static void main(String[] args) {
		System.out.println("Welcome to RuneScape");
		LoginScreen.draw();
	}
}
