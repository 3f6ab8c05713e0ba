// Stand-in for the game client, which can't be had here: the login button in yellow.
package client;

final class LoginScreen {
	static void draw() {
		var sprite = "sl_button";
		var colour = 0xffff00;
		System.out.printf("%s %06x%n", sprite, colour);
	}
}
