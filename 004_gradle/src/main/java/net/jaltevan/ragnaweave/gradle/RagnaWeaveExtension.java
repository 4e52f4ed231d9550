package net.jaltevan.ragnaweave.gradle;

import org.gradle.api.provider.Property;

/**
 * Konfiguration des {@link RagnaWeavePlugin}.
 *
 * <pre>{@code
 * ragnaweave {
 *   platform = "paper" // paper | fabric | neoforge – fügt das passende Adapter-Modul hinzu
 * }
 * }</pre>
 */
public abstract class RagnaWeaveExtension {

    /**
     * Plattform-Adapter ({@code paper}, {@code fabric}, {@code neoforge}). Wenn gesetzt, wird
     * neben {@code :core} auch das Adapter-Modul als Abhängigkeit hinzugefügt.
     */
    public abstract Property<String> getPlatform();

    /**
     * Version der RagnaWeave-Module. Default: die Version des Plugins selbst.
     */
    public abstract Property<String> getCoreVersion();

    /**
     * Deklariert die RagnaWeave-Abhängigkeiten ({@code :core} samt evtl. Adapter-Modul) als
     * {@code implementation}-Abhängigkeit. Default: {@code true}.
     */
    public abstract Property<Boolean> getAddDependencies();
}
