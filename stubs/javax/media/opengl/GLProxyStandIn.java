/*
 * STAND-IN for the native implementation of JOGL 1.1.1's GL (see GL.java): a
 * java.lang.reflect.Proxy that draws nothing. glGenTextures hands out fresh names, glGetError
 * answers GL_NO_ERROR, every other call returns its type's default, and each call is logged at
 * FINEST on the logger "javax.media.opengl", so a run shows what the project sends.
 */
package javax.media.opengl;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

public class GLProxyStandIn {
	private static final Logger logger = Logger.getLogger("javax.media.opengl");

	public static GL create(final AtomicInteger textureNames) {
		return (GL) Proxy.newProxyInstance(GL.class.getClassLoader(), new Class<?>[] { GL.class }, new InvocationHandler() {
			public Object invoke(Object proxy, Method method, Object[] args) {
				final String name = method.getName();
				if (method.getDeclaringClass() == Object.class) {
					if (name.equals("equals")) {
						return proxy == args[0];
					}
					return name.equals("hashCode") ? (Object) System.identityHashCode(proxy) : "GLProxyStandIn";
				}
				// Names count up from 1 among sharing contexts and glDeleteTextures frees none,
				// while in GL deleted names become unused again.
				if (name.equals("glGenTextures")) {
					final int n = (Integer) args[0];
					for (int i = 0; i < n; i++) {
						((int[]) args[1])[(Integer) args[2] + i] = textureNames.incrementAndGet();
					}
				}
				if (logger.isLoggable(Level.FINEST)) {
					logger.finest("gl." + name + (args == null ? "()" : Arrays.deepToString(args)));
				}
				// GL's methods return void or int; 0 is also GL_NO_ERROR for glGetError
				return method.getReturnType() == int.class ? (Object) 0 : null;
			}
		});
	}
}
