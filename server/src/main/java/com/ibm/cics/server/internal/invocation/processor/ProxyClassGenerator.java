/*
 * Produces proxy class bytes by loading a template class from the class loader and rewriting it
 * with ASM so that it calls one annotated user method. The template is chosen by target type and
 * by whether the method is static, and generate or generateOSGi picks between the standard and
 * OSGi template sets. During rewriting, every reference to a template type is renamed to the new
 * proxy class name, LinkBean_<uuid> in the destination package. The placeholder calls inside
 * doInvoke are redirected to the user's class and method, and the template's target field is
 * retyped to the user's class. Calling generate or generateOSGi also stores the destination
 * package, which the renaming reads, so one of them must run before the class name is needed.
 */
package com.ibm.cics.server.internal.invocation.processor;

import com.ibm.cics.server.invocation.CICSProgram;
import com.ibm.cics.server.invocation.template.CDIBeanInvocationProxyTemplate;
import com.ibm.cics.server.invocation.template.InstanceInvocationProxyTemplate;
import com.ibm.cics.server.invocation.template.OSGiInvocationProxyTemplate;
import com.ibm.cics.server.invocation.template.OSGiStaticInvocationProxyTemplate;
import com.ibm.cics.server.invocation.template.SpringBeanInvocationProxyTemplate;
import com.ibm.cics.server.invocation.template.StaticInvocationProxyTemplate;
import com.ibm.cics.server.invocation.template.UserClass;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.FieldVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.commons.ClassRemapper;
import org.objectweb.asm.commons.Remapper;

public class ProxyClassGenerator implements Opcodes {

	/**
	 * Prefix for every proxy simple name: UUID abc gives LinkBean_abc.
	 */
	private static final String BEAN_NAME_PREFIX = "LinkBean_";
	
	/**
	 * These are internal names with slashes. Besides choosing templates, the six TEMPLATE_*_TYPE
	 * names form the full set of names the remapper replaces with the proxy name.
	 */
	public static final String TEMPLATE_INSTANCE_TYPE = Type.getInternalName(InstanceInvocationProxyTemplate.class);
	public static final String TEMPLATE_STATIC_TYPE = Type.getInternalName(StaticInvocationProxyTemplate.class);
	public static final String TEMPLATE_SPRING_TYPE = Type.getInternalName(SpringBeanInvocationProxyTemplate.class);
	public static final String TEMPLATE_OSGI_TYPE = Type.getInternalName(OSGiInvocationProxyTemplate.class);
	public static final String TEMPLATE_OSGI_STATIC_TYPE = Type.getInternalName(OSGiStaticInvocationProxyTemplate.class);
	public static final String TEMPLATE_CDI_TYPE = Type.getInternalName(CDIBeanInvocationProxyTemplate.class);
	/**
	 * The placeholder class that templates use to stand in for the user's class. Only its
	 * no-argument constructor and its no-argument void placeholder methods are rewritten.
	 */
	private static final String TEMPLATE_PLACEHOLDER_TYPE = Type.getInternalName(UserClass.class);
	private static final String TEMPLATE_STATIC_METHOD_PLACEHOLDER = "staticMethod"; //$NON-NLS-1$
	private static final String TEMPLATE_INSTANCE_METHOD_PLACEHOLDER = "instanceMethod"; //$NON-NLS-1$
	/**
	 * Only this template method has its instructions rewritten, and field declarations are retyped
	 * separately.
	 */
	private static final String TEMPLATE_CONTAINING_METHOD = "doInvoke"; //$NON-NLS-1$
	/**
	 * Spring templates hold the target in this field, and CDI templates hold it in the field named
	 * below. Both are retyped to the user's class.
	 */
	private static final String TEMPLATE_TARGET_FIELD = "autowiredObject"; //$NON-NLS-1$
	private static final String INJECTION_TARGET_FIELD = "bean";//$NON-NLS-1$
	
	private final AnnotatedMethod annotatedMethod;
	private final AnnotatedType annotatedType;
	/**
	 * Set on each generate call and read by getNewFullyQualifiedClassName during rewriting.
	 */
	private String destPackage;
	
	private static Logger logger = Logger.getLogger(ProxyClassGenerator.class.getName());
	static
	{
		logger.setLevel(Level.ALL);
	}
	
	public ProxyClassGenerator(AnnotatedMethod annotatedMethod, AnnotatedType annotatedType) {
		this.annotatedMethod = annotatedMethod;
		this.annotatedType = annotatedType;
	}
	
	private String getClassName() {
		return annotatedType.getType().getQualifiedName().toString();
	}
	
	private String getMethodName() {
		return annotatedMethod.getAnnotatedMethodElement().getSimpleName().toString();
	}
	
	private boolean isStatic() {
		return annotatedMethod.isStaticMethod();
	}
	
	/**
	 * Copies the chosen template's bytes one at a time into memory and then rewrites them. The
	 * resource name is the internal name plus ".class", so it resolves as a path from the class
	 * loader root.
	 */
	public byte[] generate(String destPackage) throws IOException {
		this.destPackage = destPackage;
		String templateType = getTemplateFileName();
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try (InputStream templateStream = this.getClass().getClassLoader().getResourceAsStream(templateType)) {
			int c;
			while ((c = templateStream.read()) != -1) {
				baos.write(c);
			}
		}
		return generate(baos.toByteArray());
	}
	
	/**
	 * Same as generate, except that only the OSGi templates are used, static or instance according
	 * to the user method. The target type plays no part in this choice.
	 */
	public byte[] generateOSGi(String destPackage) throws IOException {
		this.destPackage = destPackage;
		String templateType = isStatic() ? TEMPLATE_OSGI_STATIC_TYPE : TEMPLATE_OSGI_TYPE;
		templateType = templateType + ".class";
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try (InputStream templateStream = this.getClass().getClassLoader().getResourceAsStream(templateType)) {
			int c;
			while ((c = templateStream.read()) != -1) {
				baos.write(c);
			}
		}
		return generate(baos.toByteArray());
	}

	/**
	 * SPRINGBEAN and CDI get their own templates whether or not the method is static. Every other
	 * target type gets the static or the instance template.
	 */
	private String getTemplateFileName() {
		String templateType = null;
		switch (annotatedMethod.getTargetType()) {
		case SPRINGBEAN:
			templateType = TEMPLATE_SPRING_TYPE;
			break;
		case CDI:
			templateType = TEMPLATE_CDI_TYPE;
			break;
		default:
			templateType = isStatic() ? TEMPLATE_STATIC_TYPE : TEMPLATE_INSTANCE_TYPE;
		}
		templateType = templateType + ".class";
		return templateType;
	}
	
	/**
	 * Reader events pass first through ClassRemapper, which renames template types, then through
	 * the modifying visitor, then into the writer. The placeholder type is not in the remap list,
	 * so it reaches the modifying visitor unchanged. COMPUTE_MAXS has ASM recompute the max stack
	 * and locals.
	 */
	private byte[] generate(byte[] input) throws IOException {
		ClassReader classReader = new ClassReader(input);
		ClassWriter classWriter = new ClassWriter(ClassWriter.COMPUTE_MAXS);
		
		// The class name is turned into internal form, so com.example.Foo becomes com/example/Foo.
		ClassVisitor templateClassModifier = new InvocationProxyTemplateModifyingVisitor(ASM5, classWriter, getClassName().replace('.', '/'), getMethodName());
		Remapper templateClassRemapper = new InvocationProxyTemplateRemapper();
		ClassVisitor classModifier = new ClassRemapper(templateClassModifier, templateClassRemapper);
		
		classReader.accept(classModifier, 0);
		
		return classWriter.toByteArray();
	}
	
	private String getNewClassName() {
		return getNewFullyQualifiedClassName(annotatedMethod.getUUID());
	}
	
	/**
	 * With destination package com.example.cics.proxy and UUID abc, this gives
	 * com/example/cics/proxy/LinkBean_abc.
	 */
	public String getNewFullyQualifiedClassName(String uuid) {
		return destPackage.replace('.', '/') + "/" + getNewSimpleClassName(uuid);
	}
	
	public static String getNewSimpleClassName(String uuid) {
		return BEAN_NAME_PREFIX + uuid;
	}
	
	/**
	 * Renames the declared class and any reference to a template type in owners and descriptors,
	 * so the template's references to itself point at the generated class. Any other name passes
	 * through unchanged.
	 */
	private final class InvocationProxyTemplateRemapper extends Remapper {

		@Override
		public String map(String typeName) {

			if (TEMPLATE_INSTANCE_TYPE.equals(typeName) || TEMPLATE_STATIC_TYPE.equals(typeName) || TEMPLATE_SPRING_TYPE.equals(typeName) || 
					TEMPLATE_OSGI_TYPE.equals(typeName) || TEMPLATE_OSGI_STATIC_TYPE.equals(typeName) || TEMPLATE_CDI_TYPE.equals(typeName)) {
				String newTypeName = getNewClassName();
				logger.finer(MessageFormat.format(Messages.getString("ProxyClassGenerator.NOTE__REPLACING_TYPE"), typeName, newTypeName)); //$NON-NLS-1$
				typeName = newTypeName;
			}		

			return typeName;
		}	
	}
	
	private final class InvocationProxyTemplateModifyingVisitor extends ClassVisitor {

		private final String className;
		private final String targetClassDescriptor;
		private final String methodName;		

		private InvocationProxyTemplateModifyingVisitor(int api, ClassVisitor cv, String className, String methodName) {
			super(api, cv);
			this.className = className;
			// Field descriptor form, for example Lcom/example/Foo; for com/example/Foo.
			this.targetClassDescriptor = "L" + className + ";";
			this.methodName = methodName;
		}

		@Override
		public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
			// Method visitors are wrapped only for doInvoke. The Spring or CDI wrapper handles
			// field instructions, and the static or instance wrapper added around it handles type
			// and call instructions, so the two layers do not overlap.
			MethodVisitor methodVisitor = super.visitMethod(access, name, desc, signature, exceptions);
			if (TEMPLATE_CONTAINING_METHOD.equals(name)) {
				logger.finer(MessageFormat.format(Messages.getString("ProxyClassGenerator.NOTE__ALTERING_METHOD"), TEMPLATE_CONTAINING_METHOD)); //$NON-NLS-1$
				if (annotatedMethod.getTargetType() == CICSProgram.TargetType.SPRINGBEAN) {
					methodVisitor = new SpringDoInvokeMethodVisitor(api, methodVisitor);
				}
				if (annotatedMethod.getTargetType() == CICSProgram.TargetType.CDI) {
					methodVisitor = new CDIDoInvokeMethodVisitor(api, methodVisitor);
				}
				if (isStatic()) {
					methodVisitor = new StaticMethodVisitor(api, methodVisitor);
				}
				else {
					methodVisitor = new InstanceMethodVisitor(api, methodVisitor);
				}
			}
			return methodVisitor;
		}
		
		

		@Override
		public FieldVisitor visitField(int access, String name, String descriptor, String signature, Object value) {

			// Fields with either name are retyped in any template, whatever the target type. The
			// field instructions that use them are changed only by the Spring and CDI method
			// visitors.
			if (name.equals(TEMPLATE_TARGET_FIELD) || name.equals(INJECTION_TARGET_FIELD)) {
				descriptor = this.targetClassDescriptor;
			}
			return super.visitField(access, name, descriptor, signature, value);
		}



		/**
		 * Rewrites "new UserClass", its constructor call and the instanceMethod() call so that
		 * they create and call the user's class instead.
		 */
		private final class InstanceMethodVisitor extends MethodVisitor {

			private InstanceMethodVisitor(int api, MethodVisitor mv) {
				super(api, mv);
			}

			@Override
			public void visitTypeInsn(int opcode, String type) {
				if ((opcode == NEW) && TEMPLATE_PLACEHOLDER_TYPE.equals(type)) {
					logger.finer(MessageFormat.format(Messages.getString("ProxyClassGenerator.NOTE__REPLACING_NEW_TYPE"), TEMPLATE_PLACEHOLDER_TYPE, className)); //$NON-NLS-1$
					type = className;
				}
				super.visitTypeInsn(opcode, type);
			}

			@Override
			public void visitMethodInsn(int opcode, String owner, String name, String desc, boolean itf) {
				
				// Only ()V descriptors match, and the descriptor is kept as it is. The user method
				// is therefore invoked as taking no arguments and returning void.
				boolean isNoArgsVoidReturn = "()V".equals(desc);
				boolean isTemplateType = TEMPLATE_PLACEHOLDER_TYPE.equals(owner);
				boolean isTemplateConstructor = isTemplateType && isNoArgsVoidReturn && "<init>".equals(name);
				boolean isTemplateMethod = isTemplateType && isNoArgsVoidReturn && TEMPLATE_INSTANCE_METHOD_PLACEHOLDER.equals(name);
				
				if ((opcode == INVOKESPECIAL) && isTemplateConstructor) {
					logger.finer(MessageFormat.format(Messages.getString("ProxyClassGenerator.NOTE__REPLACING_CONSTRUCTOR"), TEMPLATE_PLACEHOLDER_TYPE, className)); //$NON-NLS-1$
					owner = className;
					// The new owner is a class, so the interface flag is cleared.
					itf = false;
				}

				if ((opcode == INVOKEVIRTUAL) && isTemplateMethod) {
					logger.finer(MessageFormat.format(Messages.getString("ProxyClassGenerator.NOTE__REPLACING_INSTANCE_METHOD_CALL"), TEMPLATE_PLACEHOLDER_TYPE, TEMPLATE_INSTANCE_METHOD_PLACEHOLDER, className, methodName)); //$NON-NLS-1$
					owner = className;
					name = methodName;
					itf = false;
				}
				
				super.visitMethodInsn(opcode, owner, name, desc, itf);
			}

		}

		/**
		 * Only an INVOKESTATIC of staticMethod()V on the placeholder is redirected, to the user's
		 * class and method name.
		 */
		private final class StaticMethodVisitor extends MethodVisitor {

			private StaticMethodVisitor(int api, MethodVisitor mv) {
				super(api, mv);
			}

			@Override
			public void visitMethodInsn(int opcode, String owner, String name, String desc, boolean itf) {
				
				boolean isTemplateType = TEMPLATE_PLACEHOLDER_TYPE.equals(owner);
				boolean isNoArgsVoidReturn = "()V".equals(desc);
				boolean isTemplateStaticMethod = isTemplateType && isNoArgsVoidReturn && TEMPLATE_STATIC_METHOD_PLACEHOLDER.equals(name);
				
				if ((opcode == INVOKESTATIC) && isTemplateStaticMethod) {
					logger.finer(MessageFormat.format(Messages.getString("ProxyClassGenerator.NOTE__REPLACING_STATIC_METHOD_CALL"), TEMPLATE_PLACEHOLDER_TYPE, TEMPLATE_STATIC_METHOD_PLACEHOLDER, className, methodName)); //$NON-NLS-1$
					owner = className;
					name = methodName;
					itf = false;
				}
				
				super.visitMethodInsn(opcode, owner, name, desc, itf);
			}

		}
		
		/**
		 * Field instructions on autowiredObject get the same descriptor as the retyped field
		 * declaration. Without this, the JVM would not find the field, because field resolution
		 * matches on both name and descriptor.
		 */
		private final class SpringDoInvokeMethodVisitor extends MethodVisitor {

			public SpringDoInvokeMethodVisitor(int api, MethodVisitor mv) {
				super(api, mv);
			}
			
			@Override
			public void visitFieldInsn(final int opcode, final String owner, final String name, String descriptor) {
				//Change the autowired field descriptor to match the descriptor of the target class.
				if (name.equals(TEMPLATE_TARGET_FIELD)) {
					descriptor = targetClassDescriptor;
				}
				super.visitFieldInsn(opcode, owner, name, descriptor);
			}
			
		}
		
		/**
		 * The CDI counterpart of the Spring visitor, keeping instructions on the injected bean
		 * field consistent with its retyped declaration.
		 */
		private final class CDIDoInvokeMethodVisitor extends MethodVisitor {

			public CDIDoInvokeMethodVisitor(int api, MethodVisitor mv) {
				super(api, mv);
			}
			
			@Override
			public void visitFieldInsn(final int opcode, final String owner, final String name, String descriptor) {
				//Change the injected bean field descriptor to match the descriptor of the target class.
				if (name.equals(INJECTION_TARGET_FIELD)) {
					descriptor = targetClassDescriptor;
				}
				super.visitFieldInsn(opcode, owner, name, descriptor);
			}
			
		}
		
	}	
}
