/*
 * Shows terms of service read from the bundled terms-of-service.json resource and records
 * acceptance of their version in TunnelConfig. The constructor parses the JSON into a title,
 * version, acceptance text, footer and a list of TosSection entries. If the resource is missing or
 * fails to parse, it falls back to an error section. init() sizes a scrollable TosContentWidget
 * from the wrapped section lengths and lays out the acceptance checkbox and the Agree, Decline and
 * Export buttons. tick() keeps Agree enabled only while the checkbox is ticked. Agree stores the
 * version and runs onAccept, Decline returns to the parent, and Export writes a plain-text copy to
 * the working directory.
 */
package org.braretec.tunnelyrefab.ui.screens;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Checkbox;
import net.minecraft.client.gui.components.ObjectSelectionList;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.braretec.tunnelyrefab.config.TunnelConfig;

public class TermsOfServiceScreen extends Screen {
    private final Screen parent;
    /**
     * Runs after the version is stored. It may be null, in which case accepting only updates the
     * config and the screen stays open.
     */
    private final Runnable onAccept;
    private TosContentWidget contentWidget;
    private Checkbox acceptCheckbox;
    private Button acceptButton;
    private Button declineButton;
    private Button exportButton;
    
    /**
     * Set by loadTosFromJson, defaulting to "1.0.0" when the JSON has no version. It stays empty
     * on the missing-resource and error paths.
     */
    private String tosVersion = "";
    private String tosTitle = "";
    private String acceptanceText = "";
    private String footer = "";
    /**
     * Filled once in the constructor; init() reads it on every layout pass, so relayouts never
     * reparse the file.
     */
    private List<TosSection> sections = new ArrayList<>();

    public TermsOfServiceScreen(Screen parent, Runnable onAccept) {
        super(Component.literal("Terms of Service"));
        this.parent = parent;
        this.onAccept = onAccept;
        // Parsing happens here rather than in init(), because init() runs again on each relayout
        // and needs the parsed sections for its height calculations.
        loadTosFromJson();
    }

    private void loadTosFromJson() {
        try {
            InputStream stream = getClass().getResourceAsStream("/terms-of-service.json");
            // Missing resource: a default title and one error section still give the screen
            // content.
            if (stream == null) {
                System.err.println("[Tunnely] Could not load terms-of-service.json");
                this.tosTitle = "Terms of Service";
                sections.add(new TosSection("Error", "Could not load Terms of Service. Please contact support."));
                return;
            }
            
            JsonObject json;
            // Closing the reader also closes the resource stream.
            try (InputStreamReader reader = new InputStreamReader(stream)) {
                json = JsonParser.parseReader(reader).getAsJsonObject();
            }
            
            // Each missing top-level key gets a fallback, so a partial JSON still renders.
            tosVersion = json.has("version") ? json.get("version").getAsString() : "1.0.0";
            tosTitle = json.has("title") ? json.get("title").getAsString() : "Terms of Service";
            acceptanceText = json.has("acceptance_text") ? 
                json.get("acceptance_text").getAsString() : "I accept the Terms of Service";
            footer = json.has("footer") ? json.get("footer").getAsString() : "";
            
            // Parse sections
            if (json.has("sections")) {
                JsonArray sectionsArray = json.getAsJsonArray("sections");
                // Each element must be a JSON object; a missing title or content becomes an empty
                // string. A non-object element throws into the catch below, which appends the
                // error section after any sections already added.
                for (int i = 0; i < sectionsArray.size(); i++) {
                    JsonObject section = sectionsArray.get(i).getAsJsonObject();
                    String title = section.has("title") ? section.get("title").getAsString() : "";
                    String content = section.has("content") ? section.get("content").getAsString() : "";
                    sections.add(new TosSection(title, content));
                }
            }
            
            System.out.println("[Tunnely] Loaded TOS version " + tosVersion + " with " + sections.size() + " sections");
            
        } catch (Exception e) {
            System.err.println("[Tunnely] Error loading TOS: " + e.getMessage());
            e.printStackTrace();
            tosTitle = "Terms of Service";
            sections.add(new TosSection("Error", "Could not load Terms of Service. Please contact support."));
        }
    }

    @Override
    protected void init() {
        super.init();
        
        // Calculate footer height for proper layout
        int footerHeight = 0;
        if (!footer.isEmpty()) {
            // The footer wraps at screen width minus 40 and takes 11 px per line plus 10 px
            // padding; for example, 3 lines reserve 43 px.
            List<String> footerLines = wrapText(footer, this.width - 40);
            footerHeight = footerLines.size() * 11 + 10;
        }
        
        int topMargin = 55; // Space for title
        // The 75 px cover the checkbox, 35 px above the button row, and the buttons, 30 px from
        // the bottom.
        int bottomMargin = 75 + footerHeight; // Space for buttons and footer
        
        // Calculate max section height dynamically
        int maxSectionHeight = 50; // Default minimum
        // Every list row shares one height, so the tallest section sets it: 12 px title, 11 px per
        // wrapped line, 15 px spacing. A section wrapping to 10 lines needs 12 + 110 + 15 = 137
        // px, and rows never drop below 50 px.
        for (TosSection section : sections) {
            List<String> wrapped = wrapText(section.content, this.width - 100);
            int sectionHeight = 12 + wrapped.size() * 11 + 15;
            maxSectionHeight = Math.max(maxSectionHeight, sectionHeight);
        }
        
        // Scrollable content area
        contentWidget = new TosContentWidget(this.minecraft, this.width, this.height,
                topMargin,
                this.height - bottomMargin,
                maxSectionHeight);
        // The list spans from 55 px down to bottomMargin above the screen's bottom edge.
        contentWidget.setSections(sections);
        // addWidget rather than addRenderableWidget: the list receives input, but render() draws
        // it explicitly after the other widgets.
        this.addWidget(contentWidget);
        
        // Bottom controls
        int buttonY = this.height - 30;
        // The checkbox sits 35 px above the button row.
        int checkboxY = buttonY - 35;
        
        // Acceptance checkbox
        acceptCheckbox = Checkbox.builder(Component.literal(acceptanceText), this.font)
                .pos(this.width / 2 - 100, checkboxY)
                .selected(false)
                .build();
        this.addRenderableWidget(acceptCheckbox);
        
        // Footer text position is handled in render() method
        
        // Accept button
        acceptButton = Button.builder(
                Component.literal("§aI Agree"),
                button -> acceptTos()
        )
                .bounds(this.width / 2 - 155, buttonY, 100, 20)
                .build();
        // Starts disabled; tick() syncs it with the checkbox on every client tick.
        acceptButton.active = false; // Disabled until checkbox is checked
        this.addRenderableWidget(acceptButton);
        
        // Decline button
        declineButton = Button.builder(
                Component.literal("§cDecline"),
                button -> this.minecraft.setScreen(parent)
        )
                .bounds(this.width / 2 - 50, buttonY, 100, 20)
                .build();
        this.addRenderableWidget(declineButton);
        
        // Export button
        exportButton = Button.builder(
                Component.literal("§e📄 Export"),
                button -> exportTos()
        )
                .bounds(this.width / 2 + 55, buttonY, 100, 20)
                .build();
        this.addRenderableWidget(exportButton);
    }

    /**
     * Greedy word wrap by pixel width. Words join the current line until the next one would exceed
     * maxWidth, then the line is emitted. A single word wider than maxWidth goes out alone,
     * unsplit. With room for "aa bb" but not "aa bb cc", the text "aa bb cc" yields ["aa bb",
     * "cc"]. Empty text yields an empty list, so an empty section measures 12 + 0 + 15 = 27 px.
     */
    private List<String> wrapText(String text, int maxWidth) {
        List<String> lines = new ArrayList<>();
        String[] words = text.split(" ");
        StringBuilder line = new StringBuilder();

        for (String word : words) {
            String testLine = line + (line.length() > 0 ? " " : "") + word;
            if (this.font.width(testLine) > maxWidth) {
                if (line.length() > 0) {
                    lines.add(line.toString());
                    line = new StringBuilder(word);
                } else {
                    lines.add(word);
                }
            } else {
                line.append(line.length() > 0 ? " " : "").append(word);
            }
        }

        // Flushes the last partial line, which the loop never emits itself.
        if (line.length() > 0) {
            lines.add(line.toString());
        }

        return lines;
    }

    @Override
    public void tick() {
        super.tick();
        // Enable accept button only when checkbox is checked
        acceptButton.active = acceptCheckbox.selected();
    }

    /**
     * Stores the displayed version in the config singleton, then lets the caller decide what
     * happens next through onAccept.
     */
    private void acceptTos() {
        System.out.println("[Tunnely] TOS accepted - version " + tosVersion);
        TunnelConfig config = TunnelConfig.getInstance();
        config.setAcceptedTosVersion(tosVersion);
        
        if (onAccept != null) {
            onAccept.run();
        }
    }

    private void exportTos() {
        try {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
            // Dots in the version become underscores and the current date follows, so version
            // 1.2.0 gives Tunnely_TOS_1_2_0_ followed by the yyyy-MM-dd date and .txt.
            String filename = String.format("Tunnely_TOS_%s_%s.txt", 
                tosVersion.replace(".", "_"), 
                dateFormat.format(new Date()));
            // A relative path, so the file lands in the process working directory. A second export
            // of the same version on the same day overwrites the earlier file.
            File exportFile = new File(filename);
            
            // Try-with-resources closes the writer, flushing the text even if a println throws.
            try (PrintWriter writer = new PrintWriter(new FileWriter(exportFile))) {
                // Header
                writer.println("=".repeat(80));
                writer.println(tosTitle);
                writer.println("Version: " + tosVersion);
                writer.println("Exported: " + new Date());
                writer.println("=".repeat(80));
                writer.println();
                
                // Sections
                for (TosSection section : sections) {
                    writer.println("-".repeat(80));
                    writer.println(section.title);
                    writer.println("-".repeat(80));
                    writer.println();
                    writer.println(section.content);
                    writer.println();
                }
                
                // Footer
                if (!footer.isEmpty()) {
                    writer.println("=".repeat(80));
                    writer.println("ACCEPTANCE NOTICE");
                    writer.println("=".repeat(80));
                    writer.println();
                    writer.println(footer);
                    writer.println();
                }
                
                writer.println("=".repeat(80));
                writer.println("End of Terms of Service");
                writer.println("=".repeat(80));
            }
            
            System.out.println("[Tunnely] ✓ TOS exported to: " + exportFile.getAbsolutePath());
            
            // Show notification
            this.minecraft.execute(() -> {
                System.out.println("[Tunnely] TOS saved to game directory: " + filename);
            });
            
        } catch (IOException e) {
            System.err.println("[Tunnely] ✗ Failed to export TOS: " + e.getMessage());
            e.printStackTrace();
        }
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // super.render draws the background and the registered widgets; the list and text follow
        // on top.
        super.render(graphics, mouseX, mouseY, partialTick);
        
        // Render scrollable content
        contentWidget.render(graphics, mouseX, mouseY, partialTick);
        
        // Render title
        graphics.drawCenteredString(this.font, "§6§l" + tosTitle, 
                this.width / 2, 15, 0xFFFFFF);
        
        // Render version
        graphics.drawCenteredString(this.font, "§7Version " + tosVersion, 
                this.width / 2, 30, 0xAAAAAA);
        
        // Render footer
        if (!footer.isEmpty()) {
            // Footer lines are bottom-aligned against the 75-px control area that init() reserved.
            // With 2 lines, startY = height - 75 - 22, and the last line starts 11 px above that
            // area.
            List<String> footerLines = wrapText(footer, this.width - 40);
            int startY = this.height - 75 - footerLines.size() * 11;
            for (int i = 0; i < footerLines.size(); i++) {
                graphics.drawCenteredString(this.font, "§7§o" + footerLines.get(i), 
                        this.width / 2, startY + i * 11, 0xAAAAAA);
            }
        }
    }

    @Override
    public void onClose() {
        // Escape acts like Decline: it returns to the parent without recording acceptance.
        this.minecraft.setScreen(parent);
    }

    @Override
    public boolean isPauseScreen() {
        // Returning false keeps the game from pausing while the terms are shown.
        return false;
    }

    // Helper class for TOS sections
    private static class TosSection {
        /**
         * Immutable pair built either from a JSON section object or for the error fallback.
         */
        final String title;
        final String content;
        
        TosSection(String title, String content) {
            this.title = title;
            this.content = content;
        }
    }

    // Scrollable content widget for TOS sections
    private class TosContentWidget extends ObjectSelectionList<TosContentWidget.SectionEntry> {
        
        public TosContentWidget(Minecraft minecraft, int width, int height, int top, int bottom, int itemHeight) {
            // ObjectSelectionList takes a height and a top edge, so the visible height is bottom -
            // top.
            super(minecraft, width, bottom - top, top, itemHeight);
        }
        
        public void setSections(List<TosSection> sections) {
            // Clearing first means a repeated call replaces the rows instead of duplicating them.
            this.clearEntries();
            for (TosSection section : sections) {
                this.addEntry(new SectionEntry(section));
            }
        }

        @Override
        public int getRowWidth() {
            // Rows are at most 600 px wide and keep 25 px free on each side on narrower screens;
            // width 427 gives 377.
            return Math.min(600, this.width - 50);
        }

        @Override
        protected int getScrollbarPosition() {
            // Places the scrollbar 10 px right of the centered row.
            return this.width / 2 + this.getRowWidth() / 2 + 10;
        }
        
        public int getRowLeft() {
            // Left edge of the row, centered on the widget width.
            return this.width / 2 - this.getRowWidth() / 2;
        }

        class SectionEntry extends ObjectSelectionList.Entry<SectionEntry> {
            private final TosSection section;
            private final List<String> wrappedContent;

            public SectionEntry(TosSection section) {
                this.section = section;
                // Wraps once, at construction, using the row width at that moment minus 30 px,
                // which leaves room for the 20-px text indent. A relayout builds a new list, so
                // the content is rewrapped then.
                this.wrappedContent = wrapContentText(section.content, TosContentWidget.this.getRowWidth() - 30);
            }
            
            private List<String> wrapContentText(String text, int maxWidth) {
                List<String> lines = new ArrayList<>();
                // Unlike wrapText, this splits on newlines first. Blank paragraphs become empty
                // strings, which render as 11-px gaps.
                String[] paragraphs = text.split("\\n");
                
                for (String paragraph : paragraphs) {
                    if (paragraph.trim().isEmpty()) {
                        lines.add("");
                        continue;
                    }
                    
                    String[] words = paragraph.split(" ");
                    StringBuilder line = new StringBuilder();

                    for (String word : words) {
                        String testLine = line + (line.length() > 0 ? " " : "") + word;
                        if (font.width(testLine) > maxWidth) {
                            if (line.length() > 0) {
                                lines.add(line.toString());
                                line = new StringBuilder(word);
                            } else {
                                lines.add(word);
                            }
                        } else {
                            line.append(line.length() > 0 ? " " : "").append(word);
                        }
                    }

                    if (line.length() > 0) {
                        lines.add(line.toString());
                    }
                }
                
                return lines;
            }

            @Override
            public void render(GuiGraphics graphics, int index, int top, int left, int width, int height,
                             int mouseX, int mouseY, boolean isMouseOver, float partialTick) {
                // Render section title
                graphics.drawString(font, "§6§l" + section.title, left + 10, top + 8, 0xFFFFFF);
                
                // Render section content
                int yOffset = top + 22;
                for (String line : wrappedContent) {
                    if (!line.isEmpty()) {
                        graphics.drawString(font, "§7" + line, left + 20, yOffset, 0xFFFFFF);
                    }
                    // Advances even for empty lines, so paragraph breaks keep their spacing.
                    yOffset += 11;
                }
            }
            
            @Override
            public Component getNarration() {
                // Narration reads only the section title, not its content.
                return Component.literal(section.title);
            }
        }
    }
}
