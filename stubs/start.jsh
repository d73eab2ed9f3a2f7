// Opens the stand-in Paper server with LunarAntiCheat enabled (see README: "Open the server console").
import standin.StandInServer;
import org.bukkit.*;
import org.bukkit.entity.*;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.*;
import org.bukkit.util.Vector;
var server = StandInServer.start(java.nio.file.Path.of("run"));
System.out.println("Server up: the variable 'server' is the host. Try: var alex = server.join(\"Alex\"); alex.setOp(true);");
