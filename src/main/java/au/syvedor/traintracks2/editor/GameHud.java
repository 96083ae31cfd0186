/*
 * Builds and runs the on-screen controls over the running map: a row of image buttons at the
 * bottom left, a vertical throttle with locomotive buttons at the bottom right, and an optional
 * fading AI toggle near the top right. Button clicks are sent as MessageManager dispatches rather
 * than direct calls. The HUD listens on the same shared MessageManager for toast and confirmation
 * requests, and answers each dialog with a further dispatch. buildUi has to run before
 * setThrottle, setDirection, uncheckButton or any click, because they all use the buttons array
 * and throttle slider it creates.
 */
package au.syvedor.traintracks2.editor;

import au.syvedor.traintracks2.ui.BaseStage;
import au.syvedor.traintracks2.ui.ButtonFactory;
import au.syvedor.traintracks2.ui.GameManager;
import au.syvedor.traintracks2.ui.ScreenConfig;
import au.syvedor.traintracks2.ui.TipDialog;
import au.syvedor.traintracks2.sprites.FadeAnimation;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.ai.msg.MessageManager;
import com.badlogic.gdx.ai.msg.Telegram;
import com.badlogic.gdx.ai.msg.Telegraph;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.ui.Container;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.Slider;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.viewport.Viewport;

import java.io.File;

public class GameHud extends BaseStage implements Telegraph {
	/**
	 * Indexed by fixed slot, not creation order: 0 fit, 1 chase, 2 restart, 3 decouple, 4 more, 5
	 * horn, 6 direction, 7 stop, 8 bell, 9 help, 10 back. uncheckButton callers and
	 * toggleMoreButtons rely on these slots.
	 */
	private ImageButton[] buttons;
	/**
	 * Runs from 0 to 100 in steps of 1; its value divided by 100 is what reaches the selected
	 * train.
	 */
	private Slider throttle;
	/**
	 * Null until showAiToggle(true) is called, which is why hideAiToggle checks it first.
	 */
	private FadeAnimation aiToggle;
	/**
	 * Seconds left before a held touch on the AI toggle counts as a long touch; 0 means no hold is
	 * in progress. It is set to 1 on touch down and counted down in act.
	 */
	private float aiHoldTimer;
	private MessageManager messages;
	/**
	 * Id carried by the last 104, 110 or 111 message, read back when the dialog that message
	 * opened is answered.
	 */
	private String selectedId;
	/**
	 * Six help images, loaded each time showHelp runs and disposed when the help dialog closes.
	 */
	private final Texture[] textures;
	
	/**
	 * Registering here means the HUD receives messages from construction on, before buildUi has
	 * created any buttons.
	 */
	public GameHud(Viewport viewport, SpriteBatch batch, GameScreen game) {
		super(viewport, batch, game);
		registerMessages();
		textures = new Texture[6];
	}
	
	/**
	 * Builds a modal, vertically scrolling help dialog: one intro line across three columns, then
	 * rows of a disabled icon button, a 10-wide spacer and a wrapped 452-wide label. Each row
	 * therefore spans 60 + 10 + 452 = 522, the same width given to the intro label.
	 */
	private void showHelp() {
		textures[0] = new Texture(Gdx.files.internal("gfx/points.png"));
		textures[1] = new Texture(Gdx.files.internal("gfx/signal.png"));
		textures[2] = new Texture(Gdx.files.internal("gfx/crossing.png"));
		textures[3] = new Texture(Gdx.files.internal("gfx/tt1b.png"));
		textures[4] = new Texture(Gdx.files.internal("gfx/tt2b.png"));
		textures[5] = new Texture(Gdx.files.internal("gfx/trafficlights.png"));
		// Answering the dialog clears its contents and disposes all six textures, so the icon rows
		// built from them must not be drawn after that.
		TipDialog dialog = new TipDialog("Help", skin) {
			@Override
			protected void result(Object result) {
				clear();
				for (Texture tex : textures) {
					tex.dispose();
				}
			}
		};
		Table helpTable = new Table(skin);
		helpTable.align(Align.left);
		helpTable.pad(5);
		Label help = new Label("Bring your map to life. Select a locomotive and use the throttle to move the train in the "
		        + "direction selected. Other controls:", skin);
		help.setWrap(true);
		helpTable.add(help).width(522).colspan(3).align(Align.left);
		helpTable.row();
		help = new Label("Touch and then select a train to toggle AI control, long touch for all trains. AI controlled trains are identified by a blue speedbar.", skin);
		help.setWrap(true);
		// A disabled button shows the icon but does not react to touch, so the rows are purely
		// illustrative.
		ImageButton button = new ImageButton(new TextureRegionDrawable(getHudRegion("hudEye")));
		button.setDisabled(true);
		helpTable.add(button).width(60).height(70).align(Align.center);
		helpTable.add(" ").width(10);
		helpTable.add(help).width(452).align(Align.left);
		helpTable.row();
		help = new Label(
		        "Touch to sound the selected locomotive's horn.", skin);
		help.setWrap(true);
		button = new ImageButton(new TextureRegionDrawable(getHudRegion("hudHorn_Off")));
		button.setDisabled(true);
		helpTable.add(button).width(60).height(70);
		helpTable.add(" ").width(10);
		helpTable.add(help).width(452).align(Align.left);
		helpTable.row();
		help = new Label("Touch to stop the selected locomotive immediately.", skin);
		help.setWrap(true);
		button = new ImageButton(new TextureRegionDrawable(getHudRegion("hudStop")));
		button.setDisabled(true);
		helpTable.add(button).width(60).height(70);
		helpTable.add(" ").width(10);
		helpTable.add(help).width(452).align(Align.left);
		helpTable.row();
		help = new Label("Touch to toggle the direction of the selected locomotive.", skin);
		help.setWrap(true);
		button = new ImageButton(new TextureRegionDrawable(getHudRegion("hudDirn_clock")));
		button.setDisabled(true);
		helpTable.add(button).width(60).height(70);
		helpTable.add(" ").width(10);
		helpTable.add(help).width(452).align(Align.left);
		helpTable.row();
		help = new Label("Touch track switches to alternate points.", skin);
		help.setWrap(true);
		// The points, signal, crossing, transfer table, turntable and traffic light icons come
		// from the textures loaded above rather than from getHudRegion.
		button = new ImageButton(new TextureRegionDrawable(textures[0]));
		button.setDisabled(true);
		helpTable.add(button).width(60).height(70).align(Align.center);
		helpTable.add(" ").width(10);
		helpTable.add(help).width(452).align(Align.left);
		helpTable.row();
		help = new Label("Touch track signals to stop/release trains.", skin);
		help.setWrap(true);
		button = new ImageButton(new TextureRegionDrawable(textures[1]));
		button.setDisabled(true);
		helpTable.add(button).width(60).height(70).align(Align.center);
		helpTable.add(" ").width(10);
		helpTable.add(help).width(452).align(Align.left);
		helpTable.row();
		help = new Label("Touch track crossings to lower/raise boom gates. Long touch to enable/disable auto boom gates.", skin);
		help.setWrap(true);
		button = new ImageButton(new TextureRegionDrawable(textures[2]));
		button.setDisabled(true);
		helpTable.add(button).width(60).height(70).align(Align.center);
		helpTable.add(" ").width(10);
		helpTable.add(help).width(452).align(Align.left);
		helpTable.row();
		help = new Label("Touch track transfer tables to move the gantry.", skin);
		help.setWrap(true);
		button = new ImageButton(new TextureRegionDrawable(textures[3]));
		button.setDisabled(true);
		helpTable.add(button).width(60).height(70).align(Align.center);
		helpTable.add(" ").width(10);
		helpTable.add(help).width(452).align(Align.left);
		helpTable.row();
		help = new Label("Touch track turntables to rotate the gantry 180 degrees.", skin);
		help.setWrap(true);
		button = new ImageButton(new TextureRegionDrawable(textures[4]));
		button.setDisabled(true);
		helpTable.add(button).width(60).height(70).align(Align.center);
		helpTable.add(" ").width(10);
		helpTable.add(help).width(452).align(Align.left);
		helpTable.row();
		help =
		        new Label("Touch traffic lights to make them change earlier than the configured duration.",
		                skin);
		help.setWrap(true);
		button = new ImageButton(new TextureRegionDrawable(textures[5]));
		button.setDisabled(true);
		helpTable.add(button).width(60).height(70).align(Align.center);
		helpTable.add(" ").width(10);
		helpTable.add(help).width(452).align(Align.left);
		helpTable.row();
		help =
		        new Label("Touch to select a train, plane or vehicle to follow. Touch it again to stop following.",
		                skin);
		help.setWrap(true);
		button = new ImageButton(new TextureRegionDrawable(getHudRegion("hudChase_Off")));
		button.setDisabled(true);
		helpTable.add(button).width(60).height(70).align(Align.center);
		helpTable.add(" ").width(10);
		helpTable.add(help).width(452).align(Align.left);
		helpTable.row();
		help = new Label("Touch to scale the map to fit your device screen.", skin);
		help.setWrap(true);
		button = new ImageButton(new TextureRegionDrawable(getHudRegion("hudFit_Off")));
		button.setDisabled(true);
		helpTable.add(button).width(60).height(70);
		helpTable.add(" ").width(10);
		helpTable.add(help).width(452).align(Align.left);
		helpTable.row();
		help =
		        new Label(
		                "Touch to restart the map. All trains and vehicles will be reset to their original starting positions.",
		                skin);
		help.setWrap(true);
		button = new ImageButton(new TextureRegionDrawable(getHudRegion("hudRestart_Off")));
		button.setDisabled(true);
		helpTable.add(button).width(60).height(70);
		helpTable.add(" ").width(10);
		helpTable.add(help).width(452).align(Align.left);
		helpTable.row();
		help =
		        new Label(
		                "Touch and then select the rollingstock to decouple.", skin);
		help.setWrap(true);
		button = new ImageButton(new TextureRegionDrawable(getHudRegion("hudDecouple_Off")));
		button.setDisabled(true);
		helpTable.add(button).width(60).height(70);
		helpTable.add(" ").width(10);
		helpTable.add(help).width(452).align(Align.left);
		helpTable.row();
		// The table is packed before it is wrapped so the scroll pane knows its full height. Only
		// vertical scrolling is enabled, and the visible area is capped at 300 high.
		helpTable.pack();
		ScrollPane scrollPane = new ScrollPane(helpTable, skin);
		scrollPane.setScrollingDisabled(true, false);
		scrollPane.pack();
		scrollPane.layout();
		dialog.getContentTable().add(scrollPane).height(300);
		// The Ok button passes true to result, but the override above ignores the value and cleans
		// up on any answer.
		dialog.button(" Ok ", true);
		dialog.setModal(true);
		dialog.show(this);
	}
	
	// shows or hides the restart, help and back buttons
	private void toggleMoreButtons() {
		// Each of the three is flipped on its own, so they stay in step only because buildUi
		// starts all three hidden together.
		buttons[2].setVisible(!buttons[2]
		        .isVisible());
		buttons[9].setVisible(!buttons[9].isVisible());
		buttons[10].setVisible(!buttons[10].isVisible());
	}
	
	/**
	 * Subscribes this HUD on the shared MessageManager singleton to the six codes handleMessage
	 * answers. The instance is kept so dispose can clear it.
	 */
	private void registerMessages() {
		messages = MessageManager.getInstance();
		messages.addListeners(this,
		        104,
		        26,
		        27,
		        28);
		messages.addListeners(this, 110, 111);
	}
	
	/**
	 * Restart is dispatched as message 102 either way. When the game screen's state is anything
	 * other than 4, the player first has to confirm it in a modal Yes/No dialog.
	 */
	private void confirmRestart() {
		if (((GameScreen) game).getState() != 4) {
			TipDialog tipDialog = new TipDialog("Warning", skin) {
				@Override
				protected void result(Object result) {
					if (((Boolean) result)) {
						MessageManager.getInstance().dispatchMessage(102);
					}
				}
			};
			tipDialog.getContentTable().pad(5);
			tipDialog.getContentTable().add("Are you sure you want to restart?");
			tipDialog.button(" No ", false);
			tipDialog.button(" Yes ", true);
			tipDialog.setModal(true);
			tipDialog.show(this);
		} else {
			MessageManager.getInstance().dispatchMessage(102);
		}
	}
	
	/**
	 * Direction 1 leaves the direction button unchecked, showing the clockwise image; any other
	 * value checks it. With scene2d's default programmatic change events, setValue also fires the
	 * throttle listener, which forwards value / 100 to the selected train.
	 */
	public void setThrottleAndDirection(float value, int direction) {
		throttle.setValue(value);
		buttons[6].setChecked(direction != 1);
	}
	
	@Override
	public void act(float delta) {
		super.act(delta);
		// a long touch on the AI toggle switches AI control for all trains
		if (aiHoldTimer > 0) {
			aiHoldTimer -= delta;
			if (aiHoldTimer <= 0) {
				showToast("All trains toggled AI control", 0);
				MessageManager.getInstance().dispatchMessage(117);
				aiHoldTimer = 0;
			}
		}
	}
	
	@Override
	public void buildUi() {
		float deviceScale = ScreenConfig.getDeviceScale();
		final float margin = 10 * deviceScale;
		
		buttons = new ImageButton[11];
		
		// fit map to screen
		buttons[0] = ButtonFactory.createButton(getHudRegion("hudFit_Off"));
		buttons[0].getImage().setScale(deviceScale);
		buttons[0].addListener(new ClickListener() {
			@Override
			public void clicked(final InputEvent event, final float x, final float y) {
				MessageManager.getInstance().dispatchMessage(100);
			}
		});
		buttons[0].setPosition(margin, margin);
		addActor(buttons[0]);
		
		final float buttonSize = 69 * deviceScale;
		float currentX = margin + buttonSize;
		// chase
		buttons[1] =
		        ButtonFactory.createCheckButton(getHudRegion("hudChase_Off"), getHudRegion("hudChase_On"));
		buttons[1].getImage().setScale(deviceScale);
		buttons[1].addListener(new ClickListener() {
			@Override
			public void clicked(final InputEvent event, final float x, final float y) {
				// Chase and decouple exclude each other: checking one unchecks the other before
				// its message is sent. Unchecking chase sends 25 instead of 101.
				if (GameHud.this.buttons[1].isChecked()) {
					GameHud.this.buttons[3].setChecked(false);
					showToast("Select plane, train, or vehicle to follow, touch to exit", 0);
					MessageManager.getInstance().dispatchMessage(101);
				} else {
					MessageManager.getInstance().dispatchMessage(25);
				}
			}
		});
		buttons[1].setPosition(currentX, margin);
		addActor(buttons[1]);
		
		currentX += buttonSize;
		// decouple
		buttons[3] =
		        ButtonFactory.createCheckButton(getHudRegion("hudDecouple_Off"),
		                getHudRegion("hudDecouple_On"));
		buttons[3].getImage().setScale(deviceScale);
		buttons[3].addListener(new ClickListener() {
			@Override
			public void clicked(final InputEvent event, final float x, final float y) {
				// Message 103 is sent on every click, whether checked or unchecked; only the toast
				// depends on the new state.
				if (GameHud.this.buttons[3].isChecked()) {
					GameHud.this.buttons[1].setChecked(false);
					showToast("Select carriages to decouple, touch to exit", 0);
				}
				MessageManager.getInstance().dispatchMessage(103);
			}
		});
		buttons[3].setPosition(currentX, margin);
		addActor(buttons[3]);
		
		currentX += buttonSize;
		// more
		buttons[4] = ButtonFactory.createCheckButton(getHudRegion("hudMore_Off"), getHudRegion("hudMore_On"));
		buttons[4].getImage().setScale(deviceScale);
		buttons[4].addListener(new ClickListener() {
			@Override
			public void clicked(final InputEvent event, final float x, final float y) {
				toggleMoreButtons();
			}
		});
		buttons[4].setPosition(currentX, margin);
		addActor(buttons[4]);
		
		// help
		buttons[9] = ButtonFactory.createButton(getHudRegion("hudHelp_Off"));
		buttons[9].getImage().setScale(deviceScale);
		buttons[9].addListener(new ClickListener() {
			@Override
			public void clicked(final InputEvent event, final float x, final float y) {
				toggleMoreButtons();
				GameHud.this.buttons[4].setChecked(false);
				showHelp();
			}
		});
		// Help, restart and back start hidden in the column above the more button and are shown
		// only through toggleMoreButtons.
		buttons[9].setPosition(currentX, margin + buttonSize);
		buttons[9].setVisible(false);
		addActor(buttons[9]);
		
		// restart
		buttons[2] = ButtonFactory.createButton(getHudRegion("hudRestart_Off"));
		buttons[2].getImage().setScale(deviceScale);
		buttons[2].addListener(new ClickListener() {
			@Override
			public void clicked(final InputEvent event, final float x, final float y) {
				toggleMoreButtons();
				GameHud.this.buttons[4].setChecked(false);
				confirmRestart();
			}
		});
		buttons[2].setPosition(currentX, 138 * deviceScale + margin);
		buttons[2].setVisible(false);
		addActor(buttons[2]);
		
		// back to menu
		buttons[10] = ButtonFactory.createButton(getHudRegion("hudBack_Off"));
		buttons[10].getImage().setScale(deviceScale);
		buttons[10].addListener(new ClickListener() {
			@Override
			public void clicked(final InputEvent event, final float x, final float y) {
				toggleMoreButtons();
				GameHud.this.buttons[4].setChecked(false);
				MessageManager.getInstance().dispatchMessage(9);
			}
		});
		buttons[10].setPosition(currentX, margin + 207 * deviceScale);
		buttons[10].setVisible(false);
		addActor(buttons[10]);
		
		// add throttle
		currentX = getViewport().getWorldWidth() - buttonSize;
		Slider.SliderStyle throttleStyle = new Slider.SliderStyle();
		throttleStyle.knob = new TextureRegionDrawable(getHudRegion("hudThrottleStick"));
		throttleStyle.background = new TextureRegionDrawable(getHudRegion("hudThrottle"));
		throttle = new Slider(0, 100f, 1f, true, throttleStyle);
		throttle.setHeight(220f);
		throttle.addListener(new ChangeListener() {
			@Override
			public void changed(final ChangeEvent event, final Actor actor) {
				((GameScreen) game).updateSelected(((Slider) actor).getValue() / 100);
			}
		});
		// Slider is a widget that draws without applying its own scale, so it is wrapped in a
		// transform-enabled Container that carries the device scale instead.
		final Container<Slider> container = new Container<>(throttle);
		container.setTransform(true);
		container.setSize(throttle.getWidth(), throttle.getHeight());
		// Container.size sets the slider to 220 in both width and height inside the container.
		container.size(throttle.getHeight());
		container.setScale(deviceScale);
		container.setPosition(currentX, margin);
		addActor(container);
		
		currentX = getViewport().getWorldWidth() - 207 * deviceScale;
		// horn
		buttons[5] =
		        ButtonFactory.createPushButton(getHudRegion("hudHorn_Off"), getHudRegion("hudHorn_On"));
		buttons[5].getImage().setScale(deviceScale);
		buttons[5].addListener(new ClickListener() {
			@Override
			public void clicked(final InputEvent event, final float x, final float y) {
				MessageManager.getInstance().dispatchMessage(108);
			}
		});
		buttons[5].setPosition(currentX, margin);
		addActor(buttons[5]);
		
		currentX += buttonSize;
		// direction
		buttons[6] =
		        ButtonFactory.createCheckButton(getHudRegion("hudDirn_clock"), getHudRegion("hudDirn_anticlock"));
		buttons[6].getImage().setScale(deviceScale);
		buttons[6].addListener(new ClickListener() {
			@Override
			public void clicked(final InputEvent event, final float x, final float y) {
				MessageManager.getInstance().dispatchMessage(107);
			}
		});
		buttons[6].setPosition(currentX, margin);
		addActor(buttons[6]);
		
		// stop
		buttons[7] =
		        ButtonFactory.createPushButton(getHudRegion("hudStop"), getHudRegion("hudStop"));
		buttons[7].getImage().setScale(deviceScale);
		buttons[7].addListener(new ClickListener() {
			@Override
			public void clicked(final InputEvent event, final float x, final float y) {
				MessageManager.getInstance().dispatchMessage(109);
			}
		});
		buttons[7].setPosition(currentX, margin + buttonSize);
		addActor(buttons[7]);
		
		currentX = getViewport().getWorldWidth() - 276 * deviceScale;
		// bell
		buttons[8] =
		        ButtonFactory.createPushButton(getHudRegion("hudBell_Off"), getHudRegion("hudBell_On"));
		buttons[8].getImage().setScale(deviceScale);
		buttons[8].addListener(new ClickListener() {
			@Override
			public void clicked(final InputEvent event, final float x, final float y) {
				MessageManager.getInstance().dispatchMessage(119);
			}
		});
		buttons[8].setPosition(currentX, margin);
		addActor(buttons[8]);
		// The Skin loaded here backs the dialogs created later in showHelp, confirmRestart and
		// handleMessage, and dispose releases it.
		skin = new Skin(Gdx.files.internal("skin" + File.separator + "uiskin.json"));
	}
	
	@Override
	public void dispose() {
		if (messages != null) {
			messages.clear();
		}
		
		if (skin != null) {
			skin.dispose();
		}
		super.dispose();
	}
	
	@Override
	public TextureRegion getHudRegion(String name) {
		return GameManager.getInstance().getTexture(name);
	}
	
	@Override
	public boolean handleMessage(Telegram msg) {
		boolean ret = true;
		switch (msg.message) {
			case 26:
				showToast((String) msg.extraInfo, 0);
				break;
			case 27:
				showToast((String) msg.extraInfo, 1);
				break;
			case 28:
				showToast((String) msg.extraInfo, 2);
				break;
			case 104:
				selectedId = (String) msg.extraInfo;
				TipDialog tipDialog = new TipDialog("Confirmation", skin) {
					@Override
					protected void result(Object result) {
						// Yes dispatches 105 and No dispatches 106, both with the saved id, so the
						// sender hears back either way.
						if ((Boolean) result) {
							messages.dispatchMessage(105, selectedId);
						} else {
							messages.dispatchMessage(106, selectedId);
						}
					}
				};
				tipDialog.text("Do you want to decouple these carriages?");
				tipDialog.button(" No ", false);
				tipDialog.button(" Yes ", true);
				tipDialog.setModal(true);
				tipDialog.show(this);
				break;
			case 110:
				selectedId = (String) msg.extraInfo;
				tipDialog = new TipDialog("Confirmation", skin) {
					@Override
					protected void result(Object result) {
						String value = (String) result;
						// The buttons pass strings. "0" does nothing, "1" dispatches 112 for the
						// saved crossing id, and "2" dispatches 114 with no id. Either enabling
						// choice also sends a 26 telegram, which returns to this HUD through its
						// own listener and shows as a toast.
						if (value.equals("1")) {
							messages.dispatchMessage(112, selectedId);
							messages.dispatchMessage(26, "Automatic boomgate enabled");
						} else if (value.equals("2")) {
							messages.dispatchMessage(114);
							messages.dispatchMessage(26, "Automatic boomgates enabled");
						}
					}
				};
				tipDialog.text("Enable automatic boomgates for this crossing or all?");
				tipDialog.button(" No ", "0");
				tipDialog.button(" Yes ", "1");
				tipDialog.button(" All ", "2");
				tipDialog.setModal(true);
				tipDialog.show(this);
				break;
			case 111:
				selectedId = (String) msg.extraInfo;
				tipDialog = new TipDialog("Confirmation", skin) {
					@Override
					protected void result(Object result) {
						String value = (String) result;
						// Same three-way choice as the enable dialog, with 113 for the one
						// crossing and 115 for all.
						if (value.equals("1")) {
							messages.dispatchMessage(113, selectedId);
							messages.dispatchMessage(26, "Automatic boomgate disabled");
						} else if (value.equals("2")) {
							messages.dispatchMessage(115);
							messages.dispatchMessage(26, "Automatic boomgates disabled");
						}
					}
				};
				tipDialog.text("Disable automatic boomgates for this crossing or all?");
				tipDialog.button(" No ", "0");
				tipDialog.button(" Yes ", "1");
				tipDialog.button(" All ", "2");
				tipDialog.setModal(true);
				tipDialog.show(this);
				break;
			default:
				ret = false;
		}
		return ret;
	}
	
	/**
	 * The index follows the slot layout described on buttons, and buildUi must already have run.
	 */
	public void uncheckButton(int button) {
		buttons[button].setChecked(false);
	}
	
	public void hideAiToggle() {
		if (aiToggle != null) {
			aiToggle.hide();
		}
	}
	
	/**
	 * Passing false does nothing and leaves any existing toggle in place. Each call with true
	 * creates and adds a new toggle, 110 in from the right and 65 down from the top of the screen.
	 */
	public void showAiToggle(boolean show) {
		if (!show) {
			return;
		}
		aiToggle =
		        new FadeAnimation(ScreenConfig.screenWidth - 110f, ScreenConfig.screenHeight - 65,
		                getHudRegion("eye"));
		aiToggle.addListener(new InputListener() {
			@Override
			public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
				// Starts the one-second long-touch countdown that act runs.
				aiHoldTimer = 1f;
				return true;
			}
			
			@Override
			public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
				// A release before the timer runs out is a short touch: in game state 5 it sends
				// 118, otherwise 116. After a long touch, act has already zeroed the timer, so
				// nothing is sent here.
				if (aiHoldTimer > 0) {
					if (((GameScreen) game).getState() == 5) {
						showToast("Cancelled toggle AI control", 0);
						MessageManager.getInstance().dispatchMessage(118);
					} else {
						showToast("Select train to toggle AI control", 0);
						MessageManager.getInstance().dispatchMessage(116);
					}
				}
				aiHoldTimer = 0;
			}
		});
		addActor(aiToggle);
	}
	
	public float getThrottle() {
		return throttle.getValue();
	}
	
	/**
	 * Same mapping as setThrottleAndDirection: 1 unchecks the button, and any other value checks
	 * it.
	 */
	public void setDirection(int direction) {
		buttons[6].setChecked(direction != 1);
	}
	
	/**
	 * Under scene2d's default change events this also fires the slider listener, so the value
	 * reaches the selected train as throttle / 100.
	 */
	public void setThrottle(float throttle) {
		this.throttle.setValue(throttle);
	}
	
}
