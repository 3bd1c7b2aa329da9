package net.renleza.cosmetics.core;

import java.awt.Desktop;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.renleza.runtime.relay.Relay;

/** Punt únic d'accés a l'API de Minecraft, tot per reflexió (zero compile-dep). */
public final class Mc {

	/**
	 * This is true only once resolve() has finished every lookup.
	 */
	public static boolean resolved() {
		return resolved;
	}

	private static boolean resolved;
	private static Object mc;
	private static Object gui;
	private static Object font;
	private static Method fill;
	private static Method text;
	private static Method blit;
	private static Method getWindow;
	private static Method scaledW;
	private static Method scaledH;
	private static Method getGuiScale;
	private static Method guiScreenMethod;   // gui.screen()
	/**
	 * Exactly one of guiScreenMethod and screenField is used, depending on which accessor this
	 * Minecraft build has.
	 */
	private static Field screenField;        // mc.screen com a camp

	/** Resol els mètodes de dibuix a partir del nostre propi overlay (mateix classloader). */
	public static void resolve(Object graphics) throws Exception {
		Class<?> graphicsClass = graphics.getClass();
		// Classes come from the game's loader and are not initialised here.
		Class<?> mcc = Class.forName("net.minecraft.client.Minecraft", false, Game.loader());
		mc = mcc.getMethod("getInstance").invoke(null);
		font = mcc.getField("font").get(mc);
		gui = mcc.getField("gui").get(mc);
		try {
			guiScreenMethod = gui.getClass().getMethod("screen");
		} catch (NoSuchMethodException e) {
			screenField = mcc.getField("screen"); // mc.screen és camp
			guiScreenMethod = null;
		}
		getWindow = mcc.getMethod("getWindow");
		Class<?> window = Class.forName("com.mojang.blaze3d.platform.Window", false, Game.loader());
		scaledW = window.getMethod("getGuiScaledWidth");
		scaledH = window.getMethod("getGuiScaledHeight");
		getGuiScale = window.getMethod("getGuiScale");
		Class<?> identifier = Class.forName("net.minecraft.resources.Identifier", false, Game.loader());
		Class<?> mcFont = Class.forName("net.minecraft.client.gui.Font", false, Game.loader());
		// blit amb UV float: (id, x1, y1, x2, y2, u0, u1, v0, v1).
		blit = graphicsClass.getMethod("blit", identifier, int.class, int.class, int.class, int.class,
				float.class, float.class, float.class, float.class);
		fill = graphicsClass.getMethod("fill", int.class, int.class, int.class, int.class, int.class);
		text = graphicsClass.getMethod("text", mcFont, String.class, int.class, int.class, int.class);
		// This is set last, so a lookup that throws partway through leaves resolved false.
		resolved = true;
		Log.log("overlay resolt");
	}

	/** Pantalla actual (null si no n'hi ha). */
	public static Object screen() throws Exception {
		// This needs resolve() first, because gui and mc are only set there.
		return guiScreenMethod != null ? guiScreenMethod.invoke(gui) : screenField.get(mc);
	}

	private static Object window() throws Exception {
		return getWindow.invoke(mc);
	}

	public static int scaledWidth() throws Exception {
		return (int) scaledW.invoke(window());
	}

	public static int scaledHeight() throws Exception {
		return (int) scaledH.invoke(window());
	}

	/** Escala de GUI actual (mínim 1). */
	public static int guiScale() throws Exception {
		// Before resolve() the scale is taken as 2. Math.max keeps it at 1 or more, so callers can
		// divide by it.
		return resolved ? Math.max(1, (int) getGuiScale.invoke(window())) : 2;
	}

	public static void fill(Object g, int x1, int y1, int x2, int y2, int color) throws Exception {
		fill.invoke(g, x1, y1, x2, y2, color);
	}

	public static void text(Object g, String s, int x, int y, int color) throws Exception {
		text.invoke(g, font, s, x, y, color);
	}

	public static void blit(Object g, Object texture, int x1, int y1, int x2, int y2) throws Exception {
		// UV 0..1 on both axes draws the whole texture.
		blit.invoke(g, texture, x1, y1, x2, y2, 0f, 1f, 0f, 1f);
	}

	/** Emet un retall (u,v) d'una textura, de (x1,y1) a (x2,y2) (UV normalitzades 0..1). */
	public static void blitRegion(Object g, Object texture, int x1, int y1, int x2, int y2,
			float u0, float u1, float v0, float v1) throws Exception {
		blit.invoke(g, texture, x1, y1, x2, y2, u0, u1, v0, v1);
	}

	/** Meitat de l'amplada aproximada d'un text (6 px/lletra de mitjana). */
	public static int halfWidth(String s) {
		// For example "hello" gives 15.
		return s.length() * 3;
	}

	/** Amplada real en píxels (font Minecraft). */
	private static Method fontWidth;
	public static int textWidth(String s) {
		try {
			// The method is looked up once. Any failure falls back to 6 px per character, so
			// "hello" gives 30.
			if (fontWidth == null) fontWidth = font.getClass().getMethod("width", String.class);
			return (int) fontWidth.invoke(font, s);
		} catch (Throwable t) { return s.length() * 6; }
	}

	// ---------- identitat local ----------

	private static Object minecraft() throws Exception {
		// This fetches the instance on every call, so unlike the mc field it works before
		// resolve().
		Class<?> mcc = Class.forName("net.minecraft.client.Minecraft", false, Game.loader());
		return mcc.getMethod("getInstance").invoke(null);
	}

	/** Usuari de la sessió (net.minecraft.client.User). */
	public static Object user() throws Exception {
		Object mc = minecraft();
		return mc == null ? null : mc.getClass().getMethod("getUser").invoke(mc);
	}

	/**
	 * Codi d'idioma real de Minecraft (p.ex. "ca_ES"), o null si encara no s'ha
	 * pogut resoldre. Ho usa {@link I18n}.
	 */
	public static String languageCode() throws Exception {
		Object mc = minecraft();
		if (mc == null) return null;
		try {
			// mc.getLanguageManager().getSelected()
			Object languageManager = mc.getClass().getMethod("getLanguageManager").invoke(mc);
			Object selected = languageManager == null ? null
					: languageManager.getClass().getMethod("getSelected").invoke(languageManager);
			// A result that is not a String falls through to options.languageCode, as a missing
			// method does.
			if (selected instanceof String s) return s;
		} catch (NoSuchMethodException ignored) {
			// alternativa: options.languageCode
		}
		Object options = mc.getClass().getField("options").get(mc);
		Object selected = options == null ? null
				: options.getClass().getField("languageCode").get(options);
		return selected instanceof String s ? s : null;
	}

	/** UUID del jugador local. */
	public static Object localId() throws Exception {
		Object u = user();
		return u == null ? null : u.getClass().getMethod("getProfileId").invoke(u);
	}

	/** Nom del jugador local. */
	public static String localName() throws Exception {
		Object u = user();
		return u == null ? null : (String) u.getClass().getMethod("getName").invoke(u);
	}

	/** UUID d'una entitat (net.minecraft.world.entity.Entity#getUUID). */
	public static Object entityUuid(Object entity) throws Exception {
		return entity.getClass().getMethod("getUUID").invoke(entity);
	}

	/** Nom d'una entitat (net.minecraft.world.entity.Entity#getScoreboardName). */
	public static String entityName(Object entity) throws Exception {
		return (String) entity.getClass().getMethod("getScoreboardName").invoke(entity);
	}

	/** UUID d'un PlayerInfo (profile.id() o bé getProfile().getId()). */
	public static Object profileId(Object playerInfo) throws Exception {
		Object profile = playerInfo.getClass().getMethod("getProfile").invoke(playerInfo);
		try {
			return profile.getClass().getMethod("id").invoke(profile);
		} catch (NoSuchMethodException e) {
			return profile.getClass().getMethod("getId").invoke(profile);
		}
	}

	/** Nom d'un PlayerInfo. */
	public static String profileName(Object playerInfo) throws Exception {
		Object profile = playerInfo.getClass().getMethod("getProfile").invoke(playerInfo);
		try {
			return (String) profile.getClass().getMethod("name").invoke(profile);
		} catch (NoSuchMethodException e) {
			return (String) profile.getClass().getMethod("getName").invoke(profile);
		}
	}

	// ---------- relay injectat pel runtime ----------

	private static volatile Relay relay = Relay.NONE;

	/** Injecta el relay; null torna a Relay.NONE. */
	public static void setRelay(Relay r) {
		// Storing NONE instead of null lets callers use relay() without a null check.
		relay = r == null ? Relay.NONE : r;
	}

	public static Relay relay() {
		return relay;
	}

	/** Obre una URL HTTPS al navegador, en segon pla (no bloqueja el client). */
	public static void openUrl(String url) {
		// The prefix check is case-sensitive. Anything else is dropped without a message.
		if (url == null || !url.startsWith("https://")) return; // només HTTPS
		// A daemon thread keeps browse() off the caller's thread and does not hold the JVM open.
		// Every error is swallowed.
		Thread t = new Thread(() -> {
			try {
				if (!Desktop.isDesktopSupported()) return;
				Desktop d = Desktop.getDesktop();
				if (d.isSupported(Desktop.Action.BROWSE)) {
					d.browse(URI.create(url));
				}
			} catch (Throwable ignored) {
			}
		}, "renleza-open-url");
		t.setDaemon(true);
		t.start();
	}


	private static Method distanceToSqr;

	/** Distància (al quadrat) des de l'entitat donada fins al jugador local. */
	public static double distanceToLocalSq(Object entity) throws Exception {
		// Before resolve() there is no mc field to read the player from.
		Object player = resolved ? localPlayer() : null;
		// A missing player or entity counts as infinitely far away, so any range check fails.
		if (player == null || entity == null) return Double.MAX_VALUE;
		// The method is resolved once and then reused.
		if (distanceToSqr == null) {
			Class<?> entityClass = Class.forName("net.minecraft.world.entity.Entity", false, Game.loader());
			distanceToSqr = entityClass.getMethod("distanceToSqr", entityClass);
		}
		return (double) distanceToSqr.invoke(entity, player);
	}

	/**
	 * IP/adreça del servidor actual, o {@code null} si no hi ha connexió activa.
	 * <p>
	 * Llegeix el camp públic {@code ip} de la instància que retorna
	 * {@code Minecraft.getCurrentServer()}.
	 */
	public static String serverAddress() throws Exception {
		Object mc = minecraft();
		if (mc == null) return null;
		Object server = mc.getClass().getMethod("getCurrentServer").invoke(mc);
		if (server == null) return null;
		Object ip = server.getClass().getField("ip").get(server);
		// A blank address is treated as no connection. Otherwise the address is returned trimmed.
		if (!(ip instanceof String s) || s.trim().isEmpty()) return null;
		return s.trim();
	}

	private static Object connection() throws Exception {
		Object mc = minecraft();
		return mc == null ? null : mc.getClass().getMethod("getConnection").invoke(mc);
	}

	/** UUID del jugador local vist per la connexió. */
	public static UUID localGameId() throws Exception {
		Object conn = connection();
		if (conn == null) return null;
		Object gameProfile = conn.getClass().getMethod("getLocalGameProfile").invoke(conn);
		if (gameProfile == null) return null;
		Object id;
		try {
			id = gameProfile.getClass().getMethod("id").invoke(gameProfile);
		} catch (NoSuchMethodException e) {
			id = gameProfile.getClass().getMethod("getId").invoke(gameProfile);
		}
		// An id that is not a UUID is returned as null.
		return id instanceof UUID ? (UUID) id : null;
	}

	/** UUID de tots els jugadors llistats de la connexió. */
	public static List<UUID> listedPlayerIds() throws Exception {
		Object conn = connection();
		List<UUID> result = new ArrayList<>();
		// This never returns null. With no connection, or a non-iterable result, the list is
		// empty.
		if (conn == null) return result;
		Object all = conn.getClass().getMethod("getListedOnlinePlayers").invoke(conn);
		if (!(all instanceof Iterable)) return result;
		for (Object playerInfo : (Iterable<?>) all) {
			Object id = profileId(playerInfo);
			if (id instanceof UUID) result.add((UUID) id);
		}
		return result;
	}

	/** ¿Aquesta entitat és un usuari amb RENLEZA? Cert si el relay la té com a peer
	 *  o si és el nostre propi jugador local. */
	public static boolean isRenlezaUser(Object entityUuid, String profileName) throws Exception {
		// Only a UUID can be checked against the relay. Anything else goes straight to the
		// local-player check.
		if (entityUuid instanceof UUID && relay.isPeer((UUID) entityUuid)) return true;
		return isLocalUser(entityUuid, profileName);
	}

	/** ¿Aquesta entitat és el NOSTRE propi jugador local? (per UUID o per nom) */
	public static boolean isLocalUser(Object entityUuid, String profileName) throws Exception {
		Object localId = localId();
		if (localId != null && localId.equals(entityUuid)) {
			return true;
		}
		// The name match is a fallback for when the UUIDs differ. A null name never matches.
		return profileName != null && profileName.equals(localName());
	}

	private static int textureSeq;

	/** Registra els bytes PNG com a textura dinàmica i n'obté l'Identifier nostre. */
	public static Object registerTexture(String prefix, byte[] png, String debugTag) throws Exception {
		Class<?> nativeImage = Class.forName("com.mojang.blaze3d.platform.NativeImage", false, Game.loader());
		Class<?> dynamicTexture = Class.forName("net.minecraft.client.renderer.texture.DynamicTexture", false, Game.loader());
		Class<?> abstractTexture = Class.forName("net.minecraft.client.renderer.texture.AbstractTexture", false, Game.loader());
		Class<?> identifier = Class.forName("net.minecraft.resources.Identifier", false, Game.loader());
		Object image = nativeImage.getMethod("read", byte[].class).invoke(null, (Object) png);
		// The counter makes each path unique within the process, for example prefix "cape" gives
		// "cape_0", then "cape_1".
		Object id = identifier.getMethod("fromNamespaceAndPath", String.class, String.class)
				.invoke(null, "renleza", prefix + "_" + (textureSeq++));
		Supplier<String> nameSupplier = () -> debugTag; // etiqueta de depuració de la textura
		Object texture = dynamicTexture.getConstructor(Supplier.class, nativeImage).newInstance(nameSupplier, image);
		Object textureManager = minecraft().getClass().getMethod("getTextureManager").invoke(minecraft());
		textureManager.getClass().getMethod("register", identifier, abstractTexture).invoke(textureManager, id, texture);
		return id;
	}

	/** Allibera una textura registrada (id = l'Identifier retornat per registerTexture). */
	public static void releaseTexture(Object id) throws Exception {
		Class<?> identifier = Class.forName("net.minecraft.resources.Identifier", false, Game.loader());
		Object textureManager = minecraft().getClass().getMethod("getTextureManager").invoke(minecraft());
		// The id must be one that registerTexture returned.
		textureManager.getClass().getMethod("release", identifier).invoke(textureManager, id);
	}

	/** Sincronitza la posició del ratolí amb coordenades de pantalla (xpos/ypos de MouseHandler). */
	public static void syncMouse(double screenX, double screenY) throws Exception {
		// This uses the mc field, so resolve() must have run. The coordinates are screen pixels,
		// not GUI units.
		Object mouseHandler = mc.getClass().getField("mouseHandler").get(mc);
		for (String name : new String[] { "xpos", "ypos" }) {
			Field f = mouseHandler.getClass().getDeclaredField(name);
			// xpos and ypos are not public, so they are made accessible before they are written.
			f.setAccessible(true);
			f.setDouble(mouseHandler, name.equals("xpos") ? screenX : screenY);
		}
	}

	/** Captura la pantalla i la desa a 'dest' (Screenshot.grab amb RenderTarget, o la variant amb Minecraft). */
	public static void screenshot(File dest) throws Exception {
		Class<?> screenshot = Class.forName("net.minecraft.client.Screenshot", false, Game.loader());
		try {
			Class<?> renderTargetC = Class.forName("com.mojang.blaze3d.pipeline.RenderTarget", false, Game.loader());
			Object renderTarget = mc.getClass().getMethod("getMainRenderTarget").invoke(mc);
			screenshot.getMethod("grab", File.class, renderTargetC, Consumer.class)
					.invoke(null, dest, renderTarget, (Consumer<Object>) img -> { });
		} catch (NoSuchMethodException e) {
			// alternativa: grab(Minecraft, boolean)
			screenshot.getMethod("grab", mc.getClass(), boolean.class).invoke(null, mc, false);
		}
	}

	/** Simula un clic esquerre a la pantalla actual (coordenades GUI = coordenades de pantalla / escala). */
	public static void clickScreen(double mouseX, double mouseY) throws Exception {
		Object screen = screen();
		if (screen == null) return;
		ClassLoader loader = Game.loader();
		Class<?> buttonInfoCls = Class.forName("net.minecraft.client.input.MouseButtonInfo", false, loader);
		Class<?> buttonEventCls = Class.forName("net.minecraft.client.input.MouseButtonEvent", false, loader);
		// Button 0 is the left button. The second value is passed as 0.
		Object info = buttonInfoCls.getConstructor(int.class, int.class).newInstance(0, 0);
		Object event = buttonEventCls.getConstructor(double.class, double.class, buttonInfoCls)
				.newInstance(mouseX / guiScale(), mouseY / guiScale(), info);
		screen.getClass().getMethod("mouseClicked", buttonEventCls, boolean.class).invoke(screen, event, false);
	}

	/** Obre la pantalla (Minecraft#setScreenAndShow). */
	public static void setScreen(Object screen) throws Exception {
		Class<?> screenCls = Class.forName("net.minecraft.client.gui.screens.Screen", false, Game.loader());
		// This needs resolve() first, because it uses the mc field.
		mc.getClass().getMethod("setScreenAndShow", screenCls).invoke(mc, screen);
	}

	/** Jugador local del món (mc.player), o null si encara no n'hi ha. */
	public static Object localPlayer() throws Exception {
		// This needs resolve() first. The field is null while there is no world.
		return mc.getClass().getField("player").get(mc);
	}

	/** Component de text literal (Component.literal). */
	public static Object textComponent(String s) throws Exception {
		Class<?> component = Class.forName("net.minecraft.network.chat.Component", false, Game.loader());
		return component.getMethod("literal", String.class).invoke(null, s);
	}

	private static Method drawEntity;

	/** Dibuixa una entitat com a l'inventari (InventoryScreen.extractEntityInInventoryFollowsMouse). */
	public static void drawEntity(Object graphics, int x0, int y0, int x1, int y1,
			int size, float mouseX, float mouseY, Object entity) throws Exception {
		// The method is resolved on first use and cached.
		if (drawEntity == null) {
			Class<?> screenClass = Class.forName("net.minecraft.client.gui.screens.inventory.InventoryScreen",
					false, Game.loader());
			Class<?> graphicsClass = Class.forName("net.minecraft.client.gui.GuiGraphicsExtractor",
					false, Game.loader());
			Class<?> livingEntityClass = Class.forName("net.minecraft.world.entity.LivingEntity",
					false, Game.loader());
			drawEntity = screenClass.getMethod("extractEntityInInventoryFollowsMouse",
					graphicsClass, int.class, int.class, int.class, int.class, int.class,
					float.class, float.class, float.class, livingEntityClass);
		}
		drawEntity.invoke(null, graphics, x0, y0, x1, y1, size, 0.0625f, mouseX, mouseY, entity);
	}

	/** Nom del tipus actual de càmera (options.getCameraType()). */
	public static String cameraType() throws Exception {
		Object options = mc.getClass().getField("options").get(mc);
		// String.valueOf turns a null camera type into the text "null".
		return String.valueOf(options.getClass().getMethod("getCameraType").invoke(options));
	}

	/** Canvia el tipus de càmera pel nom d'una constant de CameraType. */
	public static void setCameraType(String name) throws Exception {
		Class<?> cameraTypeClass = Class.forName("net.minecraft.client.CameraType", false, Game.loader());
		// The name must match a CameraType constant exactly, or a NoSuchFieldException is thrown.
		Object type = cameraTypeClass.getField(name).get(null);
		Object options = mc.getClass().getField("options").get(mc);
		options.getClass().getMethod("setCameraType", cameraTypeClass).invoke(options, type);
	}

	private Mc() {
	}
}
