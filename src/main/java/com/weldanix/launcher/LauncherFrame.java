/*
 * Builds and runs the launcher's single window, where a user signs in or registers, activates a
 * game key, installs and starts the game, manages a skin and changes a username. A CardLayout
 * switches between an "auth" view and a "dashboard" view. Button handlers read the form fields on
 * the Swing event thread and pass network, disk and install work to execute, which runs it on a
 * virtual thread. Results come back to the event thread, usually as a DashboardSnapshot that
 * applySnapshot copies into the volatile account, manifest and install fields, and from there into
 * the labels and buttons. The busy flag lets only one such task run at a time.
 */
package com.weldanix.launcher;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Path;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

final class LauncherFrame extends JFrame {
  private static final Color BACKGROUND = new Color(7, 19, 29);
  private static final Color BACKGROUND_TWO = new Color(16, 41, 58);
  /**
   * The alpha of 238 leaves cards slightly see-through over the gradient background.
   */
  private static final Color CARD = new Color(15, 34, 47, 238);
  private static final Color BORDER = new Color(54, 75, 91);
  private static final Color FIELD = new Color(9, 23, 34);
  private static final Color TEXT = new Color(242, 248, 244);
  private static final Color MUTED = new Color(174, 191, 200);
  private static final Color ACCENT = new Color(86, 217, 144);
  private static final Color ERROR = new Color(255, 166, 157);
  private static final Color SECONDARY = new Color(42, 65, 82);
  private static final Font BODY_FONT = new Font("SansSerif", Font.PLAIN, 14);
  private static final Font BOLD_FONT = new Font("SansSerif", Font.BOLD, 14);
  /**
   * The system zone lets the next-username-change moment be printed as a local calendar date, such
   * as "March 4, 2025".
   */
  private static final DateTimeFormatter DATE_FORMAT = DateTimeFormatter.ofPattern("MMMM d, uuuu", Locale.US)
      .withZone(ZoneId.systemDefault());

  private final URI apiBase;
  private final ApiClient api;
  private final CredentialStore credentialStore = new CredentialStore();
  private final GameInstaller installer;
  /**
   * Each submitted task gets its own virtual thread. The window-closed listener shuts this
   * executor down.
   */
  private final ExecutorService executor = Executors.newVirtualThreadPerTaskExecutor();

  private final CardLayout rootLayout = new CardLayout();
  private final JPanel rootCards = new JPanel(rootLayout);
  /**
   * The limits passed to field and passwordField are enforced by LimitedDocument, so the
   * identifier tops out at 254 characters, usernames at 16, passwords at 128 and game keys at 32.
   */
  private final JTextField loginIdentifier = field(254);
  private final JPasswordField loginPassword = passwordField(128);
  private final JCheckBox rememberCheck = new JCheckBox("Remember me on this computer", true);
  private final JButton loginButton = primaryButton("Sign In");
  private final JTextField registerUsername = field(16);
  private final JTextField registerEmail = field(254);
  private final JPasswordField registerPassword = passwordField(128);
  private final JPasswordField registerConfirmPassword = passwordField(128);
  private final JButton registerButton = primaryButton("Create Voxel Account");
  private final JLabel authStatus = statusLabel();

  private final JLabel welcomeText = headingLabel("Welcome");
  private final JLabel emailText = label("");
  private final JLabel licenseBadge = label("NO GAME KEY");
  private final JLabel installState = wrappingLabel("");
  private final JLabel gameVersion = label("");
  private final JButton playButton = primaryButton("Checking game...");
  private final CardPanel activationCard = cardPanel();
  private final JTextField gameKey = field(32);
  private final JButton activateKeyButton = primaryButton("Activate Key");

  private final JLabel skinPreview = new JLabel();
  private final JLabel skinFileText = wrappingLabel("Using default Voxel skin");
  private final JButton chooseSkinButton = secondaryButton("Choose Skin");
  private final JButton uploadSkinButton = primaryButton("Upload Selected Skin");
  private final JButton defaultSkinButton = secondaryButton("Use Default Skin");
  private final JLabel usernameCooldown = wrappingLabel("");
  private final JTextField newUsername = field(16);
  private final JButton changeUsernameButton = primaryButton("Change Username");
  private final JButton signOutButton = secondaryButton("Sign Out");
  private final JLabel dashboardStatus = statusLabel();
  private final JProgressBar progressBar = new JProgressBar(0, 100);

  /**
   * These fields are volatile because worker threads read or write some of them, for example
   * refreshToken in completeAuthentication. The Swing widgets are only touched on the event
   * thread.
   */
  private volatile Models.AccountInfo account;
  private volatile Models.LauncherManifest manifest;
  private volatile String refreshToken;
  private volatile Path selectedSkin;
  private volatile boolean gameInstalled;
  private volatile boolean busy;

  /**
   * The widgets already exist as fields, so buildRoot only arranges them, and installActions wires
   * their listeners after that. DISPOSE_ON_CLOSE is what makes windowClosed fire, which stops any
   * running tasks and closes the API client.
   */
  LauncherFrame() throws IOException {
    super("Voxel 2 Launcher - Java Edition");
    this.apiBase = configuredApiBase();
    this.api = new ApiClient(apiBase);
    this.installer = new GameInstaller();
    setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
    setMinimumSize(new Dimension(980, 680));
    setSize(1180, 760);
    setLocationRelativeTo(null);
    setContentPane(buildRoot());
    setApplicationIcon();
    installActions();
    loadDefaultSkinPreview();
    addWindowListener(new WindowAdapter() {
      @Override
      public void windowClosed(WindowEvent event) {
        executor.shutdownNow();
        api.close();
      }
    });
  }

  /**
   * Call this after construction to try to restore a remembered session. A read error is shown on
   * the sign-in screen, and a missing or blank token just leaves that screen waiting. Restoring
   * passes remember=true, so completeAuthentication saves whatever refresh token the refresh call
   * returns in place of the old one.
   */
  void start() {
    final String storedToken;
    try {
      storedToken = credentialStore.readRefreshToken();
    } catch (IOException exception) {
      showAuthError(exception.getMessage());
      return;
    }
    if (storedToken == null || storedToken.isBlank()) {
      return;
    }
    authStatus.setForeground(MUTED);
    authStatus.setText("Restoring your Voxel account...");
    execute(() -> completeAuthentication(api.refresh(storedToken), true), this::applySnapshot, true);
  }

  private JPanel buildRoot() {
    GradientPanel panel = new GradientPanel();
    panel.setLayout(new BorderLayout());
    rootCards.setOpaque(false);
    rootCards.add(buildAuthView(), "auth");
    rootCards.add(buildDashboardView(), "dashboard");
    panel.add(rootCards, BorderLayout.CENTER);
    // The sign-in view shows first. applySnapshot switches to "dashboard" and showSignedOut
    // switches back.
    rootLayout.show(rootCards, "auth");
    return panel;
  }

  private JPanel buildAuthView() {
    JPanel root = transparentPanel(new GridBagLayout());
    root.setBorder(new EmptyBorder(42, 54, 42, 54));
    // The brand column takes weightx 1, so it absorbs any extra width. The 60-pixel right inset
    // keeps it apart from the fixed 480 by 570 sign-in card.
    GridBagConstraints constraints = constraints(0, 0);
    constraints.weightx = 1;
    constraints.fill = GridBagConstraints.BOTH;
    constraints.insets = new Insets(0, 0, 0, 60);

    JPanel brand = transparentPanel();
    brand.setLayout(new BoxLayout(brand, BoxLayout.Y_AXIS));
    brand.add(Box.createVerticalGlue());
    JLabel logo = imageLabel("/assets/voxel-logo.png", 500, 270, true);
    logo.setAlignmentX(LEFT_ALIGNMENT);
    brand.add(logo);
    JLabel tag = headingLabel("JAVA EDITION");
    tag.setForeground(ACCENT);
    tag.setFont(tag.getFont().deriveFont(18f));
    tag.setAlignmentX(LEFT_ALIGNMENT);
    brand.add(tag);
    brand.add(Box.createVerticalStrut(16));
    JLabel tagline = label("Your worlds, your skin, your Voxel account.");
    tagline.setFont(tagline.getFont().deriveFont(18f));
    tagline.setAlignmentX(LEFT_ALIGNMENT);
    brand.add(tagline);
    brand.add(Box.createVerticalGlue());
    root.add(brand, constraints);

    constraints = constraints(1, 0);
    constraints.weightx = 0;
    constraints.fill = GridBagConstraints.VERTICAL;
    CardPanel authCard = cardPanel();
    authCard.setPreferredSize(new Dimension(480, 570));
    authCard.setLayout(new BorderLayout(0, 16));
    JPanel header = verticalPanel();
    JLabel title = headingLabel("Welcome to Voxel 2");
    title.setFont(title.getFont().deriveFont(27f));
    header.add(title);
    header.add(Box.createVerticalStrut(5));
    header.add(label("Sign in to install and play."));
    authCard.add(header, BorderLayout.NORTH);
    authCard.add(buildAuthenticationForms(), BorderLayout.CENTER);
    authCard.add(authStatus, BorderLayout.SOUTH);
    root.add(authCard, constraints);
    return root;
  }

  private JPanel buildAuthenticationForms() {
    JPanel root = transparentPanel(new BorderLayout(0, 14));
    // This CardLayout is local to the sign-in card. The two tab listeners are the only code that
    // flips it, and each one also swaps which tab is painted as selected.
    CardLayout forms = new CardLayout();
    JPanel formCards = transparentPanel(forms);
    formCards.add(buildLoginForm(), "login");
    formCards.add(buildRegisterForm(), "register");

    JPanel tabs = transparentPanel(new GridLayout(1, 2, 10, 0));
    AuthTabButton loginTab = new AuthTabButton("Sign In", true);
    AuthTabButton registerTab = new AuthTabButton("Create Account", false);
    loginTab.addActionListener(event -> {
      forms.show(formCards, "login");
      loginTab.setSelectedTab(true);
      registerTab.setSelectedTab(false);
    });
    registerTab.addActionListener(event -> {
      forms.show(formCards, "register");
      loginTab.setSelectedTab(false);
      registerTab.setSelectedTab(true);
    });
    tabs.add(loginTab);
    tabs.add(registerTab);
    root.add(tabs, BorderLayout.NORTH);
    root.add(formCards, BorderLayout.CENTER);
    return root;
  }

  private JPanel buildLoginForm() {
    JPanel form = verticalPanel();
    form.setBorder(new EmptyBorder(14, 4, 4, 4));
    addField(form, "Username or email", loginIdentifier);
    addField(form, "Password", loginPassword);
    rememberCheck.setOpaque(false);
    rememberCheck.setForeground(MUTED);
    rememberCheck.setFont(BODY_FONT);
    rememberCheck.setAlignmentX(LEFT_ALIGNMENT);
    form.add(Box.createVerticalStrut(14));
    form.add(rememberCheck);
    form.add(Box.createVerticalStrut(18));
    loginButton.setAlignmentX(LEFT_ALIGNMENT);
    loginButton.setMaximumSize(new Dimension(Integer.MAX_VALUE, 44));
    form.add(loginButton);
    form.add(Box.createVerticalGlue());
    return form;
  }

  private JPanel buildRegisterForm() {
    JPanel form = verticalPanel();
    form.setBorder(new EmptyBorder(14, 4, 4, 4));
    addField(form, "Username", registerUsername);
    addField(form, "Email", registerEmail);
    addField(form, "Password (10 characters minimum)", registerPassword);
    addField(form, "Confirm password", registerConfirmPassword);
    form.add(Box.createVerticalStrut(18));
    registerButton.setAlignmentX(LEFT_ALIGNMENT);
    registerButton.setMaximumSize(new Dimension(Integer.MAX_VALUE, 44));
    form.add(registerButton);
    form.add(Box.createVerticalGlue());
    return form;
  }

  /**
   * The right column sits in a borderless, non-opaque scroll pane, so the account cards can scroll
   * on short windows while the gradient still shows through.
   */
  private JPanel buildDashboardView() {
    JPanel root = transparentPanel(new BorderLayout(0, 18));
    root.setBorder(new EmptyBorder(28, 34, 24, 34));
    root.add(buildDashboardHeader(), BorderLayout.NORTH);
    JPanel body = transparentPanel(new GridLayout(1, 2, 18, 0));
    body.add(buildGameColumn());
    JScrollPane right = new JScrollPane(buildAccountColumn());
    right.setBorder(null);
    right.setOpaque(false);
    right.getViewport().setOpaque(false);
    right.getVerticalScrollBar().setUnitIncrement(18);
    body.add(right);
    root.add(body, BorderLayout.CENTER);
    root.add(buildStatusBar(), BorderLayout.SOUTH);
    return root;
  }

  private JPanel buildDashboardHeader() {
    JPanel header = transparentPanel(new BorderLayout(20, 0));
    header.add(imageLabel("/assets/voxel-logo.png", 210, 85, true), BorderLayout.WEST);
    JPanel text = verticalPanel();
    welcomeText.setFont(welcomeText.getFont().deriveFont(21f));
    text.add(welcomeText);
    text.add(Box.createVerticalStrut(3));
    text.add(emailText);
    header.add(text, BorderLayout.CENTER);
    JPanel actions = transparentPanel();
    actions.setLayout(new BoxLayout(actions, BoxLayout.X_AXIS));
    licenseBadge.setOpaque(true);
    licenseBadge.setBackground(new Color(68, 54, 57));
    licenseBadge.setBorder(new EmptyBorder(8, 14, 8, 14));
    licenseBadge.setFont(BOLD_FONT);
    actions.add(licenseBadge);
    actions.add(Box.createHorizontalStrut(12));
    actions.add(signOutButton);
    header.add(actions, BorderLayout.EAST);
    return header;
  }

  private JPanel buildGameColumn() {
    JPanel column = transparentPanel();
    column.setLayout(new BoxLayout(column, BoxLayout.Y_AXIS));

    CardPanel gameCard = cardPanel();
    gameCard.setLayout(new BoxLayout(gameCard, BoxLayout.Y_AXIS));
    gameCard.add(headingLabel("Voxel 2 Java Edition"));
    gameCard.add(Box.createVerticalStrut(9));
    installState.setAlignmentX(LEFT_ALIGNMENT);
    gameCard.add(installState);
    gameCard.add(Box.createVerticalStrut(5));
    gameVersion.setForeground(ACCENT);
    gameVersion.setAlignmentX(LEFT_ALIGNMENT);
    gameCard.add(gameVersion);
    gameCard.add(Box.createVerticalStrut(22));
    playButton.setAlignmentX(LEFT_ALIGNMENT);
    playButton.setMaximumSize(new Dimension(Integer.MAX_VALUE, 48));
    gameCard.add(playButton);
    gameCard.setAlignmentX(LEFT_ALIGNMENT);
    gameCard.setMaximumSize(new Dimension(Integer.MAX_VALUE, 250));
    column.add(gameCard);

    column.add(Box.createVerticalStrut(16));
    activationCard.setLayout(new BoxLayout(activationCard, BoxLayout.Y_AXIS));
    activationCard.add(headingLabel("Activate Voxel 2"));
    activationCard.add(Box.createVerticalStrut(6));
    activationCard.add(wrappingLabel("Enter a valid game key to unlock downloading and play."));
    addField(activationCard, "Game key", gameKey);
    activationCard.add(Box.createVerticalStrut(16));
    activateKeyButton.setAlignmentX(LEFT_ALIGNMENT);
    activateKeyButton.setMaximumSize(new Dimension(Integer.MAX_VALUE, 44));
    activationCard.add(activateKeyButton);
    activationCard.setAlignmentX(LEFT_ALIGNMENT);
    activationCard.setMaximumSize(new Dimension(Integer.MAX_VALUE, 300));
    column.add(activationCard);
    column.add(Box.createVerticalGlue());
    return column;
  }

  private JPanel buildAccountColumn() {
    JPanel column = transparentPanel();
    column.setLayout(new BoxLayout(column, BoxLayout.Y_AXIS));

    CardPanel skinCard = cardPanel();
    skinCard.setLayout(new BorderLayout(20, 0));
    JPanel previewFrame = new JPanel(new GridBagLayout());
    previewFrame.setBackground(new Color(16, 29, 38));
    previewFrame.setBorder(BorderFactory.createLineBorder(new Color(60, 82, 96)));
    previewFrame.setPreferredSize(new Dimension(200, 290));
    skinPreview.setPreferredSize(new Dimension(168, 224));
    previewFrame.add(skinPreview);
    skinCard.add(previewFrame, BorderLayout.WEST);
    JPanel skinControls = verticalPanel();
    skinControls.add(headingLabel("Player Skin"));
    skinControls.add(Box.createVerticalStrut(7));
    skinControls.add(wrappingLabel("Upload a 64 by 64 slim skin PNG. Your selected skin follows your account into the game."));
    skinControls.add(Box.createVerticalStrut(10));
    skinFileText.setForeground(ACCENT);
    skinControls.add(skinFileText);
    skinControls.add(Box.createVerticalStrut(12));
    addWideButton(skinControls, chooseSkinButton);
    skinControls.add(Box.createVerticalStrut(10));
    addWideButton(skinControls, uploadSkinButton);
    skinControls.add(Box.createVerticalStrut(10));
    addWideButton(skinControls, defaultSkinButton);
    skinControls.add(Box.createVerticalGlue());
    skinCard.add(skinControls, BorderLayout.CENTER);
    skinCard.setAlignmentX(LEFT_ALIGNMENT);
    skinCard.setMaximumSize(new Dimension(Integer.MAX_VALUE, 360));
    column.add(skinCard);

    column.add(Box.createVerticalStrut(16));
    CardPanel usernameCard = cardPanel();
    usernameCard.setLayout(new BoxLayout(usernameCard, BoxLayout.Y_AXIS));
    usernameCard.add(headingLabel("Account Username"));
    usernameCard.add(Box.createVerticalStrut(6));
    usernameCard.add(usernameCooldown);
    addField(usernameCard, "New username", newUsername);
    usernameCard.add(Box.createVerticalStrut(14));
    addWideButton(usernameCard, changeUsernameButton);
    usernameCard.setAlignmentX(LEFT_ALIGNMENT);
    usernameCard.setMaximumSize(new Dimension(Integer.MAX_VALUE, 260));
    column.add(usernameCard);
    return column;
  }

  private JPanel buildStatusBar() {
    // This uses a smaller corner radius and padding than the other cards. The progress bar stays
    // hidden until updateProgress first shows it.
    CardPanel bar = new CardPanel(10, 15);
    bar.setLayout(new BorderLayout(16, 0));
    dashboardStatus.setText("Ready");
    bar.add(dashboardStatus, BorderLayout.CENTER);
    progressBar.setPreferredSize(new Dimension(290, 10));
    progressBar.setForeground(ACCENT);
    progressBar.setBackground(FIELD);
    progressBar.setBorderPainted(false);
    progressBar.setVisible(false);
    bar.add(progressBar, BorderLayout.EAST);
    return bar;
  }

  private void installActions() {
    loginButton.addActionListener(event -> login());
    // Pressing Enter in the password field signs in the same way the button does, and Enter in the
    // game-key field activates the key.
    loginPassword.addActionListener(event -> login());
    registerButton.addActionListener(event -> register());
    activateKeyButton.addActionListener(event -> activateKey());
    gameKey.addActionListener(event -> activateKey());
    playButton.addActionListener(event -> installOrPlay());
    chooseSkinButton.addActionListener(event -> chooseSkin());
    uploadSkinButton.addActionListener(event -> uploadSkin());
    defaultSkinButton.addActionListener(event -> useDefaultSkin());
    changeUsernameButton.addActionListener(event -> changeUsername());
    signOutButton.addActionListener(event -> signOut());
  }

  /**
   * The identifier is trimmed but the password is not, so spaces at either end count as part of
   * the password. The password char array is zero-filled once it has been copied into a String.
   * The remember flag is read here on the event thread before the background task starts.
   */
  private void login() {
    String identifier = loginIdentifier.getText().trim();
    char[] passwordCharacters = loginPassword.getPassword();
    String password = new String(passwordCharacters);
    Arrays.fill(passwordCharacters, '\0');
    if (identifier.isEmpty() || password.isEmpty()) {
      showAuthError("Enter your username or email and password.");
      return;
    }
    boolean remember = rememberCheck.isSelected();
    authStatus.setForeground(MUTED);
    authStatus.setText("Signing in...");
    // The password field is cleared only on success, so after a failed sign-in the user can retry
    // without retyping it.
    execute(() -> completeAuthentication(api.login(identifier, password, remember), remember), snapshot -> {
      loginPassword.setText("");
      applySnapshot(snapshot);
    }, true);
  }

  /**
   * Matching passwords is the only check made here. Empty or short values go to the server as they
   * are. On success the new username is copied into the sign-in form, and the server's message is
   * shown in the accent color while the view stays on sign-in.
   */
  private void register() {
    String username = registerUsername.getText().trim();
    String email = registerEmail.getText().trim();
    char[] passwordCharacters = registerPassword.getPassword();
    char[] confirmationCharacters = registerConfirmPassword.getPassword();
    String password = new String(passwordCharacters);
    String confirmation = new String(confirmationCharacters);
    Arrays.fill(passwordCharacters, '\0');
    Arrays.fill(confirmationCharacters, '\0');
    if (!password.equals(confirmation)) {
      showAuthError("The passwords do not match.");
      return;
    }
    authStatus.setForeground(MUTED);
    authStatus.setText("Creating your account...");
    execute(() -> api.register(username, email, password), message -> {
      registerPassword.setText("");
      registerConfirmPassword.setText("");
      loginIdentifier.setText(username);
      authStatus.setForeground(ACCENT);
      authStatus.setText(message);
    }, true);
  }

  /**
   * Runs on the worker thread. The access token is set before loadSnapshot makes its API calls. If
   * remember is false, or the server sent no refresh token, any stored token is deleted, so
   * unticking the box also forgets a session that was remembered before.
   */
  private DashboardSnapshot completeAuthentication(Models.AuthenticationResponse response, boolean remember)
      throws Exception {
    api.setAccessToken(response.accessToken());
    refreshToken = response.refreshToken();
    if (remember && refreshToken != null && !refreshToken.isBlank()) {
      credentialStore.saveRefreshToken(refreshToken);
    } else {
      credentialStore.deleteRefreshToken();
    }
    return loadSnapshot(response.account());
  }

  /**
   * Runs on the worker thread and decides installation only when the manifest has a release. If
   * the manifest call fails, the whole action fails. Skin problems do not fail it: any exception
   * while fetching or decoding the uploaded skin swaps in the default preview with an explanatory
   * description.
   */
  private DashboardSnapshot loadSnapshot(Models.AccountInfo loadedAccount) throws Exception {
    Models.LauncherManifest loadedManifest = api.manifest();
    boolean installed = loadedManifest.release() != null && installer.isReleaseInstalled(loadedManifest.release());
    ImageIcon preview;
    String description;
    try {
      if (loadedAccount.skinUrl() != null && !loadedAccount.skinUrl().isBlank()) {
        preview = SkinPreview.build(SkinPreview.load(api.downloadBytes(URI.create(loadedAccount.skinUrl()))));
        description = "Using your uploaded Voxel skin";
      } else {
        preview = SkinPreview.build(SkinPreview.loadDefault());
        description = "Using default Voxel skin";
      }
    } catch (Exception ignored) {
      // If the default skin cannot be loaded here either, that exception escapes and fails the
      // whole snapshot.
      preview = SkinPreview.build(SkinPreview.loadDefault());
      description = "Your uploaded skin preview could not be loaded.";
    }
    return new DashboardSnapshot(loadedAccount, loadedManifest, installed, preview, description);
  }

  /**
   * Runs on the event thread. It resets selectedSkin, so a skin the user picked but never uploaded
   * is dropped after any refresh. Because execute's finally block calls setBusy(false) after this
   * method, the buttons disabled here are re-enabled based on the new account state.
   */
  private void applySnapshot(DashboardSnapshot snapshot) {
    account = snapshot.account();
    manifest = snapshot.manifest();
    gameInstalled = snapshot.gameInstalled();
    selectedSkin = null;
    skinPreview.setIcon(snapshot.skin());
    skinFileText.setText(snapshot.skinDescription());
    uploadSkinButton.setEnabled(false);
    welcomeText.setText("Welcome, " + account.username());
    emailText.setText(account.email());
    newUsername.setText(account.username());
    licenseBadge.setText(account.hasGameKey() ? "GAME OWNED" : "NO GAME KEY");
    licenseBadge.setBackground(account.hasGameKey() ? new Color(29, 91, 59) : new Color(68, 54, 57));
    activationCard.setVisible(!account.hasGameKey());
    changeUsernameButton.setEnabled(account.canChangeUsername());
    // Three outcomes: a change is allowed now; no change is allowed and no next date is known; or
    // no change is allowed and the next allowed date is shown.
    usernameCooldown.setText(account.canChangeUsername()
        ? "You can change your username now. After changing it, another change is available in 14 days."
        : account.nextUsernameChangeAt() == null
            ? "Username changes are currently unavailable."
            : "Next username change: " + DATE_FORMAT.format(account.nextUsernameChangeAt()));
    refreshInstallState();
    rootLayout.show(rootCards, "dashboard");
  }

  /**
   * Sets up the game card in one of three states, checked in this order: no game key, no published
   * release, or a release that is either installed or ready to download. Inside a success callback
   * busy is still true, so the play button stays disabled until setBusy(false) runs right after.
   */
  private void refreshInstallState() {
    if (account == null) {
      return;
    }
    if (!account.hasGameKey()) {
      gameInstalled = false;
      installState.setText("Activate a valid Voxel 2 game key to unlock installation.");
      gameVersion.setText("");
      playButton.setText("Game Key Required");
      playButton.setEnabled(false);
      dashboardStatus.setText("Signed in. A game key is required to play.");
      return;
    }
    if (manifest == null || manifest.release() == null) {
      gameInstalled = false;
      installState.setText("No public Voxel 2 release has been published yet.");
      gameVersion.setText("");
      playButton.setText("Release Not Available");
      playButton.setEnabled(false);
      dashboardStatus.setText("Your game license is active.");
      return;
    }
    installState.setText(gameInstalled
        ? "Voxel 2 is installed and ready to play."
        : "The latest Voxel 2 release is ready to download.");
    gameVersion.setText("Latest version: " + manifest.release().version());
    playButton.setText(gameInstalled ? "Play Voxel 2" : "Install & Play");
    playButton.setEnabled(!busy);
    dashboardStatus.setText(gameInstalled ? "Ready to play." : "Ready to install.");
  }

  private void activateKey() {
    // Locale.ROOT keeps upper-casing the same on every system locale. For example, a key typed as
    // "ab12-cd34" is sent as "AB12-CD34".
    String key = gameKey.getText().trim().toUpperCase(Locale.ROOT);
    if (key.isEmpty()) {
      showDashboardError("Enter your Voxel 2 game key.");
      return;
    }
    dashboardStatus.setForeground(MUTED);
    dashboardStatus.setText("Activating game key...");
    execute(() -> {
      Models.AccountResponse response = api.activateKey(key);
      // The activation and the fresh snapshot load in the same background task, so the dashboard
      // shows the new license only after both succeed.
      return new ActivationResult(response, loadSnapshot(response.account()));
    }, activated -> {
      gameKey.setText("");
      applySnapshot(activated.snapshot());
      dashboardStatus.setForeground(ACCENT);
      // The success message uses the product name from the response, or a fixed name when the
      // response leaves it out.
      dashboardStatus.setText((activated.response().product() == null ? "Voxel 2" : activated.response().product())
          + " activated successfully.");
    }, false);
  }

  /**
   * The volatile account and manifest are copied into locals, and the install decision is taken
   * from gameInstalled at click time, so the background task works from one consistent view. The
   * guard matches the conditions under which setBusy enables the play button.
   */
  private void installOrPlay() {
    Models.AccountInfo accountSnapshot = account;
    Models.LauncherManifest manifestSnapshot = manifest;
    if (accountSnapshot == null || !accountSnapshot.hasGameKey() || manifestSnapshot == null
        || manifestSnapshot.release() == null) {
      return;
    }
    Models.GameRelease release = manifestSnapshot.release();
    boolean install = !gameInstalled;
    execute(() -> {
      if (install) {
        // The installer reports progress from the worker thread. updateProgress passes each report
        // to the event thread.
        installer.installGame(release, this::updateProgress);
      }
      // Once the install (or none) is done, the bar goes indeterminate while a launch ticket is
      // requested and the game process is started with that ticket and the API base.
      updateProgress("Authenticating this game launch...", 100, true);
      Models.TicketResponse ticket = api.createGameTicket();
      installer.launchGame(ticket.ticket(), apiBase);
      return release.version();
    }, version -> {
      // After a successful launch the game counts as installed, so the next click skips straight
      // to authentication and launch.
      gameInstalled = true;
      progressBar.setVisible(false);
      progressBar.setIndeterminate(false);
      refreshInstallState();
      dashboardStatus.setForeground(ACCENT);
      dashboardStatus.setText("Voxel 2 " + version + " is running.");
    }, false);
  }

  /**
   * Runs entirely on the event thread. The file is loaded and previewed before selectedSkin
   * changes, so an unreadable file shows an error and keeps the previous selection and preview.
   * Upload is enabled only if no other task is running.
   */
  private void chooseSkin() {
    JFileChooser chooser = new JFileChooser();
    chooser.setDialogTitle("Choose a 64 by 64 slim Voxel skin");
    chooser.setFileFilter(new FileNameExtensionFilter("PNG skin (*.png)", "png"));
    if (chooser.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) {
      return;
    }
    try {
      Path path = chooser.getSelectedFile().toPath();
      skinPreview.setIcon(SkinPreview.build(SkinPreview.load(path)));
      selectedSkin = path;
      skinFileText.setText(path.getFileName().toString());
      uploadSkinButton.setEnabled(!busy);
      dashboardStatus.setForeground(ACCENT);
      dashboardStatus.setText("Skin selected. Upload it to use it in Voxel 2.");
    } catch (IOException exception) {
      showDashboardError(exception.getMessage());
    }
  }

  private void uploadSkin() {
    // The volatile field is copied first, so the task uploads the path chosen at click time even
    // if the user picks another file while it runs.
    Path skinToUpload = selectedSkin;
    if (skinToUpload == null) {
      return;
    }
    dashboardStatus.setText("Uploading your Voxel skin...");
    execute(() -> {
      Models.AccountResponse response = api.uploadSkin(skinToUpload);
      return new AccountActionResult(response, loadSnapshot(response.account()));
    }, action -> {
      applySnapshot(action.snapshot());
      dashboardStatus.setForeground(ACCENT);
      dashboardStatus.setText(action.response().message());
    }, false);
  }

  /**
   * Asks the server to remove the uploaded skin. The refreshed snapshot then reports no skin URL,
   * so the default preview is shown.
   */
  private void useDefaultSkin() {
    dashboardStatus.setText("Restoring the default Voxel skin...");
    execute(() -> {
      Models.AccountResponse response = api.removeSkin();
      return new AccountActionResult(response, loadSnapshot(response.account()));
    }, action -> {
      applySnapshot(action.snapshot());
      dashboardStatus.setForeground(ACCENT);
      dashboardStatus.setText(action.response().message());
    }, false);
  }

  /**
   * Only an empty value is rejected here. Availability and the cooldown are checked by the server,
   * and its reply message is shown on success.
   */
  private void changeUsername() {
    String username = newUsername.getText().trim();
    if (username.isEmpty()) {
      showDashboardError("Enter a new username.");
      return;
    }
    dashboardStatus.setText("Checking username availability...");
    execute(() -> {
      Models.AccountResponse response = api.changeUsername(username);
      return new AccountActionResult(response, loadSnapshot(response.account()));
    }, action -> {
      applySnapshot(action.snapshot());
      dashboardStatus.setForeground(ACCENT);
      dashboardStatus.setText(action.response().message());
    }, false);
  }

  /**
   * The stored refresh token is deleted in a finally block, so it is removed even when the logout
   * call fails. In that case the error shows on the dashboard and the view does not switch to
   * sign-in.
   */
  private void signOut() {
    String token = refreshToken;
    execute(() -> {
      try {
        api.logout(token);
      } finally {
        credentialStore.deleteRefreshToken();
      }
      return null;
    }, ignored -> showSignedOut(), false);
  }

  /**
   * Clears the session state and the password, then returns to the sign-in view. The chosen skin
   * and the form fields other than the password are left as they are.
   */
  private void showSignedOut() {
    api.setAccessToken(null);
    refreshToken = null;
    account = null;
    manifest = null;
    gameInstalled = false;
    loginPassword.setText("");
    authStatus.setForeground(ACCENT);
    authStatus.setText("Signed out.");
    rootLayout.show(rootCards, "auth");
  }

  /**
   * Runs action on the executor and then success on the event thread. While a task is running,
   * busy is true and any further call returns at once without queuing. Checked exceptions are
   * wrapped in CompletionException so they travel through the future. authView chooses which
   * status label shows a failure, and setBusy(false) runs in finally even if success itself
   * throws.
   */
  private <T> void execute(ThrowingSupplier<T> action, Consumer<T> success, boolean authView) {
    if (busy) {
      return;
    }
    setBusy(true);
    CompletableFuture.supplyAsync(() -> {
      try {
        return action.get();
      } catch (Exception exception) {
        throw new CompletionException(exception);
      }
    }, executor).whenComplete((result, error) -> SwingUtilities.invokeLater(() -> {
      try {
        if (error == null) {
          success.accept(result);
          return;
        }
        Throwable cause = unwrap(error);
        // A refusal by the services (a 4xx answer) on the sign-in screen also clears any stored
        // refresh token. That way a rejected or expired remembered token is not retried on every
        // launch, while one that could not be checked (no network, a server error) is kept. A
        // failure to delete it is ignored, so the user still sees the original error.
        if (authView) {
          if (cause instanceof ApiException rejected && rejected.statusCode() / 100 == 4) {
            try {
              credentialStore.deleteRefreshToken();
            } catch (IOException ignored) {
            }
          }
          showAuthError(message(cause));
        } else {
          showDashboardError(message(cause));
        }
      } finally {
        setBusy(false);
      }
    }));
  }

  /**
   * Each action button is disabled while a task runs. The play, upload and username buttons also
   * depend on account state, so they change only while someone is signed in. After sign-out they
   * keep their last state, out of sight on the dashboard.
   */
  private void setBusy(boolean value) {
    busy = value;
    loginButton.setEnabled(!value);
    registerButton.setEnabled(!value);
    signOutButton.setEnabled(!value);
    activateKeyButton.setEnabled(!value);
    chooseSkinButton.setEnabled(!value);
    defaultSkinButton.setEnabled(!value);
    if (account != null) {
      playButton.setEnabled(!value && account.hasGameKey() && manifest != null && manifest.release() != null);
      uploadSkinButton.setEnabled(!value && selectedSkin != null);
      changeUsernameButton.setEnabled(!value && account.canChangeUsername());
    }
  }

  /**
   * Can be called from any thread because all widget updates are posted to the event thread. When
   * the bar is indeterminate, percent is ignored. Otherwise it is rounded, so 42.6 becomes 43.
   */
  private void updateProgress(String text, double percent, boolean indeterminate) {
    SwingUtilities.invokeLater(() -> {
      dashboardStatus.setForeground(MUTED);
      dashboardStatus.setText(text);
      progressBar.setVisible(true);
      progressBar.setIndeterminate(indeterminate);
      if (!indeterminate) {
        progressBar.setValue((int) Math.round(percent));
      }
    });
  }

  /**
   * Gives the preview a picture before anyone signs in. If the default skin fails to load, the
   * preview stays empty and the caption says so.
   */
  private void loadDefaultSkinPreview() {
    try {
      skinPreview.setIcon(SkinPreview.build(SkinPreview.loadDefault()));
    } catch (IOException ignored) {
      skinFileText.setText("Default skin preview is unavailable.");
    }
  }

  private void setApplicationIcon() {
    try {
      // A missing resource makes getResource return null, which ImageIO.read rejects with
      // IllegalArgumentException, caught below.
      BufferedImage image = ImageIO.read(LauncherFrame.class.getResource("/assets/launcher-icon.png"));
      if (image != null) {
        setIconImage(image);
      }
    } catch (IOException | IllegalArgumentException ignored) {
      // Missing icons should never prevent the launcher from opening.
    }
  }

  private void showAuthError(String message) {
    authStatus.setForeground(ERROR);
    authStatus.setText(message);
  }

  /**
   * Besides showing the message, this hides the progress bar and resets it, so a failed install
   * does not leave a stalled bar on screen.
   */
  private void showDashboardError(String message) {
    dashboardStatus.setForeground(ERROR);
    dashboardStatus.setText(message);
    progressBar.setVisible(false);
    progressBar.setIndeterminate(false);
  }

  /**
   * The environment variable, trimmed, overrides the built-in base. A trailing slash is added when
   * missing: a base of ".../api/v1" becomes ".../api/v1/", so under standard URI resolution a
   * relative path stays inside v1 instead of replacing that segment.
   */
  private static URI configuredApiBase() {
    String configured = System.getenv("VOXEL2_API_BASE");
    String value = configured == null || configured.isBlank()
        ? "https://launcher-api.example/api/v1/"
        : configured.trim();
    if (!value.endsWith("/")) {
      value += "/";
    }
    return URI.create(value);
  }

  /**
   * Strips any number of CompletionException or ExecutionException layers until it reaches the
   * real failure. If a wrapper has no cause, the loop stops at that wrapper and returns it.
   */
  private static Throwable unwrap(Throwable error) {
    Throwable cause = error;
    while ((cause instanceof CompletionException || cause instanceof ExecutionException)
        && cause.getCause() != null) {
      cause = cause.getCause();
    }
    return cause;
  }

  /**
   * Stands in a generic sentence when an exception has a null or blank message, so the status
   * label never ends up empty after a failure.
   */
  private static String message(Throwable error) {
    String text = error.getMessage();
    return text == null || text.isBlank() ? "Voxel Launcher encountered an unexpected problem." : text;
  }

  /**
   * Lets background actions throw checked exceptions, which execute wraps for the
   * CompletableFuture.
   */
  @FunctionalInterface
  private interface ThrowingSupplier<T> {
    T get() throws Exception;
  }

  private static JPanel transparentPanel() {
    JPanel panel = new JPanel();
    panel.setOpaque(false);
    return panel;
  }

  private static JPanel transparentPanel(LayoutManager layout) {
    JPanel panel = new JPanel(layout);
    panel.setOpaque(false);
    return panel;
  }

  private static JPanel verticalPanel() {
    JPanel panel = transparentPanel();
    panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
    return panel;
  }

  private static CardPanel cardPanel() {
    return new CardPanel(14, 24);
  }

  /**
   * Adds a spacer, a caption, a second spacer and then the component. The unlimited maximum width
   * lets BoxLayout stretch the field to the panel width, while the height stays at 40.
   */
  private static void addField(JPanel panel, String labelText, Component component) {
    panel.add(Box.createVerticalStrut(12));
    JLabel label = label(labelText);
    label.setAlignmentX(LEFT_ALIGNMENT);
    panel.add(label);
    panel.add(Box.createVerticalStrut(6));
    component.setMaximumSize(new Dimension(Integer.MAX_VALUE, 40));
    component.setPreferredSize(new Dimension(240, 40));
    if (component instanceof JComponent swingComponent) {
      swingComponent.setAlignmentX(LEFT_ALIGNMENT);
    }
    panel.add(component);
  }

  private static void addWideButton(JPanel panel, JButton button) {
    button.setAlignmentX(LEFT_ALIGNMENT);
    button.setMaximumSize(new Dimension(Integer.MAX_VALUE, 42));
    panel.add(button);
  }

  /**
   * LimitedDocument replaces the default document, so it must be set after construction for the
   * length limit to apply.
   */
  private static JTextField field(int maximumLength) {
    JTextField field = new JTextField();
    styleField(field);
    field.setDocument(new LimitedDocument(maximumLength));
    return field;
  }

  private static JPasswordField passwordField(int maximumLength) {
    JPasswordField field = new JPasswordField();
    styleField(field);
    field.setDocument(new LimitedDocument(maximumLength));
    return field;
  }

  private static void styleField(JTextField field) {
    field.setBackground(FIELD);
    field.setForeground(TEXT);
    field.setCaretColor(TEXT);
    field.setSelectionColor(new Color(44, 110, 91));
    field.setFont(BODY_FONT);
    field.setBorder(BorderFactory.createCompoundBorder(
        BorderFactory.createLineBorder(new Color(59, 83, 100)),
        new EmptyBorder(8, 10, 8, 10)));
  }

  private static JLabel label(String text) {
    JLabel label = new JLabel(text);
    label.setForeground(MUTED);
    label.setFont(BODY_FONT);
    return label;
  }

  private static JLabel headingLabel(String text) {
    JLabel label = new JLabel(text);
    label.setForeground(TEXT);
    label.setFont(new Font("SansSerif", Font.BOLD, 22));
    return label;
  }

  /**
   * Status labels start empty and muted. Errors turn them red and successes accent green.
   */
  private static JLabel statusLabel() {
    JLabel label = wrappingLabel("");
    label.setForeground(MUTED);
    return label;
  }

  /**
   * The HTML wrapper gives the label a fixed 320-pixel body width, which makes long text wrap
   * instead of widening the layout.
   */
  private static JLabel wrappingLabel(String text) {
    JLabel label = new JLabel(html(text));
    label.setForeground(MUTED);
    label.setFont(BODY_FONT);
    label.setVerticalAlignment(SwingConstants.TOP);
    return label;
  }

  private static String html(String text) {
    return "<html><body style='width:320px'>" + escapeHtml(text) + "</body></html>";
  }

  /**
   * The ampersand is replaced first so the entities added afterwards are not escaped a second
   * time. For example, "a<b&c" becomes "a&lt;b&amp;c".
   */
  private static String escapeHtml(String value) {
    return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
  }

  /**
   * Primary buttons put dark text on the accent color. Secondary buttons put light text on a muted
   * blue.
   */
  private static JButton primaryButton(String text) {
    return new AccentButton(text, ACCENT, new Color(7, 20, 13));
  }

  private static JButton secondaryButton(String text) {
    return new AccentButton(text, SECONDARY, TEXT);
  }

  /**
   * Scales the image to fit the box while keeping its aspect ratio. For example, a 1000 by 400
   * image in a 500 by 270 box gets scale min(0.5, 0.675) = 0.5 and becomes 500 by 200. Math.max
   * keeps each side at least 1 pixel, and an unreadable or missing resource gives an empty label.
   */
  private static JLabel imageLabel(String resourcePath, int maximumWidth, int maximumHeight, boolean transparentArt) {
    try {
      BufferedImage image = ImageIO.read(LauncherFrame.class.getResource(resourcePath));
      if (image == null) {
        return new JLabel();
      }
      double scale = Math.min((double) maximumWidth / image.getWidth(), (double) maximumHeight / image.getHeight());
      int width = Math.max(1, (int) Math.round(image.getWidth() * scale));
      int height = Math.max(1, (int) Math.round(image.getHeight() * scale));
      int algorithm = transparentArt ? Image.SCALE_SMOOTH : Image.SCALE_FAST;
      return new JLabel(new ImageIcon(image.getScaledInstance(width, height, algorithm)));
    } catch (IOException | IllegalArgumentException exception) {
      return new JLabel();
    }
  }

  /**
   * weighty 1 and CENTER anchoring center both sign-in columns vertically in the spare height.
   */
  private static GridBagConstraints constraints(int x, int y) {
    GridBagConstraints constraints = new GridBagConstraints();
    constraints.gridx = x;
    constraints.gridy = y;
    constraints.weighty = 1;
    constraints.anchor = GridBagConstraints.CENTER;
    return constraints;
  }

  /**
   * Holds everything loadSnapshot builds off the event thread, so applySnapshot can update the UI
   * in one step on the event thread.
   */
  private record DashboardSnapshot(
      Models.AccountInfo account,
      Models.LauncherManifest manifest,
      boolean gameInstalled,
      ImageIcon skin,
      String skinDescription) {
  }

  /**
   * Pairs the activation reply, which supplies the product name, with the refreshed snapshot.
   */
  private record ActivationResult(Models.AccountResponse response, DashboardSnapshot snapshot) {
  }

  /**
   * Pairs the server's reply, whose message becomes the status text, with the refreshed snapshot
   * for the skin and username actions.
   */
  private record AccountActionResult(Models.AccountResponse response, DashboardSnapshot snapshot) {
  }

  private static final class LimitedDocument extends PlainDocument {
    private final int maximumLength;

    private LimitedDocument(int maximumLength) {
      this.maximumLength = maximumLength;
    }

    @Override
    public void insertString(int offset, String value, AttributeSet attributes) throws BadLocationException {
      if (value != null && getLength() + value.length() <= maximumLength) {
        super.insertString(offset, value, attributes);
      }
    }
  }

  private static final class GradientPanel extends JPanel {
    @Override
    protected void paintComponent(Graphics graphics) {
      // Paints a diagonal gradient from the top-left to the bottom-right corner on a copy of the
      // graphics context, so paint settings do not leak into child painting.
      Graphics2D g = (Graphics2D) graphics.create();
      try {
        g.setPaint(new GradientPaint(
            0, 0, BACKGROUND,
            getWidth(), getHeight(), BACKGROUND_TWO));
        g.fillRect(0, 0, getWidth(), getHeight());
      } finally {
        g.dispose();
      }
    }
  }

  private static final class CardPanel extends JPanel {
    private final int radius;

    /**
     * The card is non-opaque so Swing paints what lies behind it at the rounded corners. The
     * padding is an empty border, so children sit inside the drawn shape.
     */
    private CardPanel(int radius, int padding) {
      this.radius = radius;
      setOpaque(false);
      setBorder(new EmptyBorder(padding, padding, padding, padding));
    }

    @Override
    protected void paintComponent(Graphics graphics) {
      Graphics2D g = (Graphics2D) graphics.create();
      try {
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(CARD);
        // Arc sizes are radius*2 because fillRoundRect takes arc diameters. Width and height are
        // reduced by one so the one-pixel outline stays inside the bounds.
        g.fillRoundRect(0, 0, getWidth() - 1, getHeight() - 1, radius * 2, radius * 2);
        g.setColor(BORDER);
        g.setStroke(new BasicStroke(1f));
        g.drawRoundRect(0, 0, getWidth() - 1, getHeight() - 1, radius * 2, radius * 2);
      } finally {
        g.dispose();
      }
      super.paintComponent(graphics);
    }
  }

  /**
   * Paints its own rounded background: brighter while hovered, grey while disabled.
   * setContentAreaFilled(false) stops the look-and-feel from painting over it, and
   * super.paintComponent then draws only the text.
   */
  private static final class AccentButton extends JButton {
    private final Color normal;
    private final Color hover;
    private boolean hovered;

    private AccentButton(String text, Color normal, Color foreground) {
      super(text);
      this.normal = normal;
      this.hover = normal.brighter();
      setForeground(foreground);
      setFont(BOLD_FONT);
      setBorder(new EmptyBorder(11, 18, 11, 18));
      setContentAreaFilled(false);
      setFocusPainted(false);
      setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
      addMouseListener(new MouseAdapter() {
        @Override
        public void mouseEntered(MouseEvent event) {
          hovered = true;
          repaint();
        }

        @Override
        public void mouseExited(MouseEvent event) {
          hovered = false;
          repaint();
        }
      });
    }

    @Override
    protected void paintComponent(Graphics graphics) {
      Graphics2D g = (Graphics2D) graphics.create();
      try {
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(isEnabled() ? (hovered ? hover : normal) : new Color(70, 82, 90));
        g.fillRoundRect(0, 0, getWidth(), getHeight(), 12, 12);
      } finally {
        g.dispose();
      }
      super.paintComponent(graphics);
    }
  }

  /**
   * selectedTab is kept apart from the button model's selected state. It changes only through
   * setSelectedTab, which the two tab listeners call in pairs so exactly one tab looks selected.
   */
  private static final class AuthTabButton extends JButton {
    private boolean selectedTab;

    private AuthTabButton(String text, boolean selected) {
      super(text);
      this.selectedTab = selected;
      setForeground(TEXT);
      setFont(BOLD_FONT);
      setBorder(new EmptyBorder(11, 12, 11, 12));
      setContentAreaFilled(false);
      setFocusPainted(false);
      setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
    }

    private void setSelectedTab(boolean value) {
      selectedTab = value;
      repaint();
    }

    @Override
    protected void paintComponent(Graphics graphics) {
      Graphics2D g = (Graphics2D) graphics.create();
      try {
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(selectedTab ? new Color(42, 74, 89) : new Color(12, 29, 40));
        g.fillRoundRect(0, 0, getWidth(), getHeight(), 12, 12);
        g.setColor(selectedTab ? ACCENT : BORDER);
        // The selected tab gets a 2-pixel accent outline and the other tab a 1-pixel
        // border-colored outline.
        g.setStroke(new BasicStroke(selectedTab ? 2f : 1f));
        g.drawRoundRect(0, 0, getWidth() - 1, getHeight() - 1, 12, 12);
      } finally {
        g.dispose();
      }
      super.paintComponent(graphics);
    }
  }
}
