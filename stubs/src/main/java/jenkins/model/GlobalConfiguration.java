// Stand-in for Jenkins core, not the real API: only what the plugin calls.
package jenkins.model;

import com.thoughtworks.xstream.XStream;

import hudson.ExtensionList;
import hudson.ExtensionPoint;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;

/** Global settings, kept as JENKINS_HOME/<class name>.xml in XStream form. */
public abstract class GlobalConfiguration implements ExtensionPoint {
    public static ExtensionList<GlobalConfiguration> all() {
        return ExtensionList.lookup(GlobalConfiguration.class);
    }

    /** Reads the saved fields into this object; nothing when no controller runs or none were saved. */
    public void load() {
        File file = file();
        if (file == null || !file.isFile()) return;
        XStream xstream = new XStream();
        xstream.allowTypes(new Class<?>[] {getClass()});
        xstream.fromXML(file, this);
    }

    /** Writes the fields to the file that load reads; nothing when no controller runs. */
    public void save() {
        File file = file();
        if (file == null) return;
        try {
            Files.writeString(file.toPath(), new XStream().toXML(this));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** JENKINS_HOME/<class name>.xml, or null when no controller runs. */
    private File file() {
        Jenkins jenkins = Jenkins.getInstanceOrNull();
        return jenkins == null ? null : new File(jenkins.getRootDir(), getClass().getName() + ".xml");
    }
}
